/*
 * ORMLite SQLite helper that owns the app's local database. onCreate builds all twelve tables for
 * a fresh install, and onUpgrade brings an older file forward with cumulative ALTER TABLE and
 * createTable steps. Each entity has a lazily cached DAO getter. onUpgrade calls several of those
 * getters to run its raw SQL, so the getters must work before the schema is current. A schema
 * change needs the entity class, a new onUpgrade block and DATABASE_VERSION kept in step, and
 * onCreate must already produce the final schema.
 */
package com.solrodor.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class HekaModel extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "HekaModel";

	private static final String DATABASE_NAME = "HekaModel.sqlite";
	/**
	 * Android compares this with the version stored in the file and calls onUpgrade when this is
	 * higher. It must equal the number in the last oldVersion check below, here 14.
	 */
	private static final int DATABASE_VERSION = 14;
	
	/**
	 * Each DAO starts null, is created on first use by its getter, and is then reused for the life
	 * of this helper.
	 */
	private Dao<User, Integer> userDao = null;
	private Dao<Attendance, Integer> attendanceDao = null;
	private Dao<Device, Integer> deviceDao = null;
	private Dao<StepsBlock, Integer> stepsBlockDao = null;
    private Dao<Event, Integer> eventDao = null;
    private Dao<Stat, Integer> statDao = null;
    private Dao<Ranking, Integer> rankingDao = null;
    private Dao<PersonalRanking, Integer> personalRankingDao = null;
    private Dao<TicketCode, Integer> ticketCodeDao = null;
    private Dao<Ticket, Integer> ticketDao = null;
    private Dao<Message, Integer> messageDao = null;
    private Dao<Theme, Integer> themeDao = null;
	
	public HekaModel(Context context) {
		// A null cursor factory selects the default cursors. The superclass constructor does not
		// open the file; that happens on the first getWritableDatabase or getReadableDatabase
		// call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		Log.i(TAG, "Model initialized");
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {  
		// Runs only when no database file exists, so no onUpgrade block runs for a new install.
		// The first failing createTable skips the remaining ones, and the exception is only
		// logged, not rethrown.
		try {
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, Attendance.class);
			TableUtils.createTable(connectionSource, Device.class);
			TableUtils.createTable(connectionSource, StepsBlock.class);
            TableUtils.createTable(connectionSource, Event.class);
            TableUtils.createTable(connectionSource, Stat.class);
            TableUtils.createTable(connectionSource, Ranking.class);
            TableUtils.createTable(connectionSource, PersonalRanking.class);
            TableUtils.createTable(connectionSource, TicketCode.class);
            TableUtils.createTable(connectionSource, Ticket.class);
            TableUtils.createTable(connectionSource, Message.class);
            TableUtils.createTable(connectionSource, Theme.class);

			Log.i(TAG, "Tables created");
		} catch (SQLException e) {
			Log.e(TAG, "Error creating database", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		
		Log.v(TAG, "Check if upgrade needed from "+oldVersion+" to "+newVersion);
		
		// These are separate ifs, not else-ifs, so every step above oldVersion runs in ascending
		// order; from version 11, the 12, 13 and 14 blocks all run. Each block has its own try, so
		// a failure is logged and later blocks still run, but the rest of the failing block is
		// skipped.
		if (oldVersion < 2) {
			try {
				Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 2");
				// SQLite's ADD COLUMN leaves existing rows NULL in the new column. group is an SQL
				// keyword, hence the quotes.
				getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'group' VARCHAR;");
			} catch (SQLException e) {
				Log.e(TAG, "Error upgrading the database to v2", e);
			}
		}
		
		if (oldVersion < 3) {
			try {
				Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 3");
				getDeviceDao().executeRaw("ALTER TABLE 'device' ADD COLUMN 'address' VARCHAR;");
			} catch (SQLException e) {
				Log.e(TAG, "Error upgrading the database to v3", e);
			}
		}
		
		if (oldVersion < 4) {
			try {
				Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 4");
                // createTable builds the table from Event's current fields. From below version 4,
                // the event table therefore already has the columns that the version 8 and 12
                // blocks add, so SQLite rejects those ALTERs as duplicates and the errors are only
                // logged. If createTable throws, attendance does not get event_id either.
                TableUtils.createTable(connectionSource, Event.class);
                getAttendanceDao().executeRaw("ALTER TABLE 'attendance' ADD COLUMN 'event_id' INTEGER;");
			} catch (SQLException e) {
				Log.e(TAG, "Error upgrading the database to v4", e);
			}
		}

        if (oldVersion < 5) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 5");
                TableUtils.createTable(connectionSource, Stat.class);
                TableUtils.createTable(connectionSource, Ranking.class);
                TableUtils.createTable(connectionSource, PersonalRanking.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v5", e);
            }
        }

        if (oldVersion < 6) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 6");
                getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'companyName' VARCHAR;");
                getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'jobTitle' VARCHAR;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v6", e);
            }
        }

        if (oldVersion < 7) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 7");
                // As with event above, these tables get TicketCode's and Ticket's current fields,
                // so from below version 7 the version 11 and 14 ALTERs meet columns that already
                // exist and their errors are logged.
                TableUtils.createTable(connectionSource, TicketCode.class);
                TableUtils.createTable(connectionSource, Ticket.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v7", e);
            }
        }

        if (oldVersion < 8) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 8");
                // The column names are the Event field names, which are ORMLite's default column
                // names, not the snake_case JSON keys.
                getEventDao().executeRaw("ALTER TABLE 'event' ADD COLUMN 'eventStart' DATETIME;");
                getEventDao().executeRaw("ALTER TABLE 'event' ADD COLUMN 'startTime' DATETIME;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v8", e);
            }
        }

        if (oldVersion < 9) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 9");
                TableUtils.createTable(connectionSource, Message.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v9", e);
            }
        }

        if (oldVersion < 10) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 10");
                // The six statements share one try, so a failure stops at that column and leaves
                // the later ones unadded.
                getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'custom1' VARCHAR;");
                getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'custom2' VARCHAR;");
                getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'custom3' VARCHAR;");
                getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'custom4' VARCHAR;");
                getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'custom5' VARCHAR;");
                getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'customLabels' VARCHAR;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v10", e);
            }
        }

        if (oldVersion < 11) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 11");
                // The column types follow the fields: TicketCode.boosters is a String and
                // Ticket.booster an Integer.
                getTicketCodeDao().executeRaw("ALTER TABLE 'ticketcode' ADD COLUMN 'boosters' VARCHAR;");
                getTicketDao().executeRaw("ALTER TABLE 'ticket' ADD COLUMN 'booster' INTEGER;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v11", e);
            }
        }

        if (oldVersion < 12) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 12");
                TableUtils.createTable(connectionSource, Theme.class);
                getEventDao().executeRaw("ALTER TABLE 'event' ADD COLUMN 'activationCode' VARCHAR;");
                getEventDao().executeRaw("ALTER TABLE 'event' ADD COLUMN 'current' INTEGER;");
                getEventDao().executeRaw("ALTER TABLE 'event' ADD COLUMN 'priority' INTEGER;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v12", e);
            }
        }

        if (oldVersion < 13) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 13");
                // Alters the theme table that the version 12 block creates.
                getThemeDao().executeRaw("ALTER TABLE 'theme' ADD COLUMN 'eventSwitchMode' VARCHAR;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v13", e);
            }
        }

        if (oldVersion < 14) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 14");
                // Adds the handle and hashtag columns that TicketCode declares as String fields.
                getEventDao().executeRaw("ALTER TABLE 'ticketcode' ADD COLUMN 'twitterHandle' VARCHAR;");
                getEventDao().executeRaw("ALTER TABLE 'ticketcode' ADD COLUMN 'twitterHashtag' VARCHAR;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v14", e);
            }
        }
	}
	
	public Dao<User, Integer> getUserDao() {
		// On SQLException it logs and returns null, and because the field stays null the next call
		// tries again. Every getter below follows this same pattern.
		if (userDao == null) {
			try {
				userDao = this.getDao(User.class);
			} catch (SQLException e) {
				Log.e(TAG, "Error creating dao", e);
			}
		}
		return userDao;
	}

	/**
	 * Called by the version 4 upgrade block for its raw ALTER on attendance.
	 */
	public Dao<Attendance, Integer> getAttendanceDao() {
		if (attendanceDao == null) {
			try {
				attendanceDao = this.getDao(Attendance.class);
			} catch (SQLException e) {
				Log.e(TAG, "Error creating dao", e);
			}
		}
		return attendanceDao;
	}

    /**
     * Called by the version 8, 12 and 14 upgrade blocks, which use it only to run raw SQL.
     */
    public Dao<Event, Integer> getEventDao() {
        if (eventDao == null) {
            try {
                eventDao = this.getDao(Event.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return eventDao;
    }
	
	/**
	 * Called by the version 3 upgrade block.
	 */
	public Dao<Device, Integer> getDeviceDao() {
		if (deviceDao == null) {
			try {
				deviceDao = this.getDao(Device.class);
			} catch (SQLException e) {
				Log.e(TAG, "Error creating dao", e);
			}
		}
		return deviceDao;
	}
	
	public Dao<StepsBlock, Integer> getStepsBlockDao() {
		if (stepsBlockDao == null) {
			try {
				stepsBlockDao = this.getDao(StepsBlock.class);
			} catch (SQLException e) {
				Log.e(TAG, "Error creating dao", e);
			}
		}
		return stepsBlockDao;
	}

    public Dao<Stat, Integer> getStatDao() {
        if (statDao == null) {
            try {
                statDao = getDao(Stat.class);
            }
            catch (SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return statDao;
    }

    public Dao<Ranking, Integer> getRankingDao() {
        if (rankingDao == null) {
            try {
                rankingDao = getDao(Ranking.class);
            }
            catch (SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return rankingDao;
    }

    public Dao<PersonalRanking, Integer> getPersonalRankingDao() {
        if (personalRankingDao == null) {
            try {
                personalRankingDao = getDao(PersonalRanking.class);
            }
            catch (SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return personalRankingDao;
    }

    /**
     * Called by the version 11 upgrade block.
     */
    public Dao<TicketCode, Integer> getTicketCodeDao() {
        if (ticketCodeDao == null) {
            try {
                ticketCodeDao = getDao(TicketCode.class);
            }
            catch (SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return ticketCodeDao;
    }

    public Dao<Ticket, Integer> getTicketDao() {
        if (ticketDao == null) {
            try {
                ticketDao = getDao(Ticket.class);
            }
            catch (SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return ticketDao;

    }

    public Dao<Message, Integer> getMessageDao() {
        if (messageDao == null) {
            try {
                messageDao = getDao(Message.class);
            }
            catch (SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return messageDao;
    }

    /**
     * Called by the version 13 upgrade block, after version 12 has created the theme table.
     */
    public Dao<Theme, Integer> getThemeDao() {
        if (themeDao == null) {
            try {
                themeDao = getDao(Theme.class);
            }
            catch (SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return themeDao;
    }
}
