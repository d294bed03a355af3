/*
 * Manages locally stored tickets and ticket codes, and pushes unsynchronized tickets to the
 * server. The current attendance comes from a UserService built on the same context. Both the
 * ticket-code lookup and the unsynchronized-ticket query return null when no attendance exists. A
 * ticket with id 0 counts as unsynchronized: syncUnsynchronizedTickets finds those rows and calls
 * createTicketOnServer for each. That method's asynchronous callback either stores the server id
 * or, on a 404, deletes the ticket, and then reports to the delegate. Local DAO errors are logged
 * and turned into false or null returns rather than thrown.
 */
package com.solrodor.services.ticket;

import android.content.Context;
import android.util.Log;

import com.solrodor.model.Attendance;
import com.solrodor.model.Event;
import com.solrodor.model.HekaModel;
import com.solrodor.model.Ticket;
import com.solrodor.model.TicketCode;
import com.solrodor.model.User;
import com.solrodor.model.rest.RestTicket;
import com.solrodor.services.AbstractService;
import com.solrodor.services.user.UserService;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TicketService extends AbstractService {

    private static final String TAG = "TicketService";

    private UserService userService;

    public TicketService(Context ctx) {
        super(ctx);
        this.userService = new UserService(ctx);
    }

    /**
     * Returns null when no user row exists locally; otherwise returns that user's active
     * attendance, which may itself be null.
     */
    public Attendance getAttendance() {
        User u = userService.getCurrentUser();
        if (u == null)
            return null;
        else
            return u.getActiveAttendance();
    }

    public int getTicketCount() {
        // With no current user or no active attendance there are no tickets to count.
        Attendance a = getAttendance();
        return a == null ? 0 : a.getTickets().size();
    }


    /**
     * A DeleteBuilder prepared with no where clause matches every row, so this empties the ticket
     * table whatever the attendance; it returns false only if the delete throws.
     */
    public boolean deleteAllTickets() {
        HekaModel m = getModel();
        DeleteBuilder<Ticket, Integer> deleteBuilder = m.getTicketDao().deleteBuilder();
        try {
            m.getTicketDao().delete(deleteBuilder.prepare());
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "Ticket delete all error", e);
            return false;
        }
    }

    /**
     * Same pattern as deleteAllTickets, applied to the ticket code table.
     */
    public boolean deleteAllTicketCodes() {
        HekaModel m = getModel();
        DeleteBuilder<TicketCode, Integer> deleteBuilder = m.getTicketCodeDao().deleteBuilder();
        try {
            m.getTicketCodeDao().delete(deleteBuilder.prepare());
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "TicketCode delete all error", e);
            return false;
        }
    }


    /**
     * Looks up a code only within the current attendance's event, so the same code string under
     * another event is not found. Null means no attendance, no event, no match or a query error.
     */
    public TicketCode findTicketCodeByCode(String code) {
        Attendance currentAttendance = getAttendance();
        if (currentAttendance == null)
            return null;
        Event currentEvent = currentAttendance.getEvent();
        if (currentEvent == null)
            return null;

        QueryBuilder<TicketCode, Integer> qb = this.getModel().getTicketCodeDao().queryBuilder();
        Where<TicketCode, Integer> where = qb.where();

        try {
            // the query we are constructing: "select * from 'ticket_code' where 'code' = code and 'event_id' = <ev id>"
            where.eq("code", code).and().eq("event_id", currentEvent.getLocalId());
            // queryForFirst returns one row even if several match, and null when none do.
            return qb.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "findTicketCodeByCode SQL error", e);
        }
        return null;
    }

    public Ticket createTicket(Ticket ticket) {
        try {
            this.getModel().getTicketDao().create(ticket);
        } catch (SQLException e) {
            Log.e(TAG, "createTicket SQL error", e);
            return null;
        }
        return ticket;
    }


    /**
     * The filter is on id 0 alone; the attendance is checked only to return null when none exists,
     * and the query itself is not limited to it.
     */
    public List<Ticket> findUnsynchronizedTickets() {
        Attendance a = getAttendance();
        if (a == null)
            return null;
        QueryBuilder<Ticket, Integer> qb = this.getModel().getTicketDao().queryBuilder();
        Where<Ticket, Integer> where = qb.where();
        try {
            where.eq("id", 0);
            return qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "findUnsychronizedTickets SQL error", e);
        }
        return null;
    }

    /**
     * Each ticket gets its own asynchronous request, so the loop ends before any reply arrives,
     * and the delegate hears once per ticket rather than once for the batch.
     */
    public void syncUnsynchronizedTickets() {

        List<Ticket> unsyncedTickets = findUnsynchronizedTickets();

        if (unsyncedTickets != null) {
            int numUnsynced = unsyncedTickets.size();
            int count = 1;
            Log.d(TAG, "synchronizing " + numUnsynced  + " tickets");

            for ( Ticket ticket : unsyncedTickets ) {
                Log.v(TAG, "synchronizing ticket " + count + " of " + numUnsynced);
                createTicketOnServer(ticket);
                count++;
            }
        }
    }

    /**
     * Sends only grant time, value and booster; the local row changes only in the callback.
     */
    public void createTicketOnServer(final Ticket ticket) {
        RestTicket rt = getRest().getRestTicket();
        RestTicket.TicketUpdate tu = new RestTicket.TicketUpdate();
        RestTicket.UpdateWrapper uw;

        tu.grantTime = ticket.getGrantTime();
        tu.value = ticket.getValue();
        tu.booster = ticket.getBooster();
        uw = new RestTicket.UpdateWrapper(tu);

        rt.create(uw, new Callback<RestTicket.Wrapper>() {
            @Override
            public void success(RestTicket.Wrapper restTicketWrapper, Response response) {
                try {
                    // The attendance and the server id are both set before the single update call,
                    // so the row is saved with both or, on an SQL error, with neither.
                    ticket.setAttendance(getAttendance());
                    ticket.setId(restTicketWrapper.ticket.getId());   // mark with non-zero id to indicate synchronized
                    TicketService.this.getModel().getTicketDao().update(ticket);
                    if (TicketService.this.delegate != null) {
                        TicketService.this.delegate.serviceFinished(TicketService.this);
                    }
                } catch (SQLException e) {
                    Log.e(TAG, "Ticket not updated in local DB", e);
                    if (TicketService.this.delegate != null) {
                        TicketService.this.delegate.serviceFailed(TicketService.this, "Ticket sync succeeded on server, but failed to update locally");
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG,"REST call failed: " + error);
                // TODO: add error code checking here rather than assuming that 404 means invalid ticket id is the error
                if (error.getResponse() != null && error.getResponse().getStatus() == 404) {
                    try {
                        Log.v(TAG, "Deleting ticket rejected by server");
                        TicketService.this.getModel().getTicketDao().delete(ticket);
                    } catch (SQLException e) {
                        Log.e(TAG, "Ticket delete failed", e);
                    }
                }
                if (TicketService.this.delegate != null) {
                    TicketService.this.delegate.serviceFailed(TicketService.this, "Ticket sync failed");
                }
            }
        });
    }

}
