/*
 * Keeps the local table of step blocks (timed step counts) in step with a REST server, and answers
 * step-total queries against that table. A block whose id is 0 has not been sent yet:
 * syncUnsynchronizedStepsBlocks posts each such block, and the server's id written back marks it
 * as sent. refreshStepsBlocksFromServer replaces the whole table inside a transaction and then
 * chains into refreshConsolidatedStepsFromServer, which stores one block per consolidated day.
 * Local writes go through findOrCreateStepsBlock, keyed on the exact start time, and
 * persistStepsBlockFairly moves steps above an event's first-day cap to a block one second before
 * the event starts. Results reach the caller through the inherited delegate, which is null-checked
 * before every call.
 */
package com.solrodor.services.stepsblock

import android.content.Context
import android.util.Log

import com.solrodor.helpers.DateHelpers
import com.solrodor.model.Attendance
import com.solrodor.model.Event
import com.solrodor.model.StepsBlock
import com.solrodor.model.rest.RestStepsBlock
import com.solrodor.model.rest.RestStepsConsolidation
import com.solrodor.services.AbstractService
import com.j256.ormlite.stmt.SelectArg

import java.sql.SQLException
import java.sql.Timestamp
import java.util.Date
import java.util.TimeZone

import org.joda.time.DateTime

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class StepsBlockService(context: Context) : AbstractService(context) {

    companion object {
        val TAG = StepsBlockService::class.java.simpleName
        /**
         * Number of days sent to the server by both refresh calls.
         */
        const val UNCONSOLIDATED_DAYS = 3
        /**
         * Seconds in a day, used as the duration of each consolidated-day block.
         */
        const val ONE_DAY = 86400
    }

    /**
     * Runs SELECT localDate, sum(count) grouped by localDate and puts each row into a StepSums map
     * keyed by LocalDate. Returns null on an SQL error; with no blocks it returns an empty map.
     */
    fun getStepSumsByDay(): StepSums? {
        val entityManager = getModel()!!
        val qb = entityManager.stepsBlockDao!!.queryBuilder()
        qb.selectRaw("localDate,sum(count)")
                .groupBy("localDate")
                .orderBy("start", /* ascending=  */ false)

        try {
            val result = entityManager.stepsBlockDao
                    .queryRaw(qb.prepareStatementString())
            val sums = StepSums()
            for (resultArgs in result) {
                // Rows whose date or sum came back null are skipped rather than stored.
                if (resultArgs[0] != null && resultArgs[1] != null) {
                    sums[LocalDate(resultArgs[0])] = Integer.valueOf(resultArgs[1])
                }
            }
            return sums
        } catch (e: SQLException) {
            Log.e(TAG, "Set sum query error", e)
            return null
        }

    }

    /**
     * Returns every block still carrying id 0, or null if the query fails.
     */
    private fun findUnsynchronizedStepsBlocks(): List<StepsBlock>? {
        val manager = getModel()!!
        val qb = manager.stepsBlockDao!!.queryBuilder()
        // only grab the ones not sent to the server
        val where = qb.where()
        try {
            // where we WANT this to be 0 so nulls don't get matched
            where.eq("id", 0)
            return qb.query()
        } catch (e: SQLException) {
            Log.e(TAG, "findUnsychronizedStepsBlocks SQL error", e)
            return null
        }

    }

    /**
     * Each block is posted with its own asynchronous call, so the delegate gets one finished or
     * failed callback per block. If the lookup fails or finds nothing, no request is made and the
     * delegate is not called.
     */
    fun syncUnsynchronizedStepsBlocks() {
        val blocks = findUnsynchronizedStepsBlocks()
        if (blocks != null) {
            val count = blocks.size
            Log.d(TAG, "synchronizing " + count + " steps blocks")
            var i = 1
            for (block in blocks) {
                Log.v(TAG, "synchronizing steps block " + i++ + " of " + count)
                createStepsBlockOnServer(block)
            }

        }
    }

    /**
     * Looks up the block with exactly this start. If there is none, it inserts a new row with only
     * start set and returns it, so the row exists before the caller updates it. It returns null
     * when two or more rows share the start, or when the query fails. Callers apply !! to the
     * result, so in those cases they throw.
     */
    private fun findOrCreateStepsBlock(start: Date): StepsBlock? {
        val manager = getModel()!!
        val qb = manager.stepsBlockDao!!.queryBuilder()
        val where = qb.where()

        try {
            where.eq("start", start)
            var block : StepsBlock?
            val blocks = qb.query()
            if (blocks.size == 0) {
                block = StepsBlock()
                block.start = start
                Log.v(TAG, "creating new stepssblock for date " + start)
                manager.stepsBlockDao!!.create(block)
            } else if (blocks.size == 1) {
                Log.v(TAG, "updating existing stepsblock for date " + start)
                block = blocks[0]
            } else {
                Log.wtf(TAG, "found more than one block in the db with start = " + start)
                block = null
            }
            return block
        } catch (e: SQLException) {
            Log.e(TAG, "findOrCreateStepsBlock SQL error", e)
            return null
        }

    }

    /**
     * Returns the first row with this id, or null if none is found or the query fails. An id of 0
     * matches any unsent block.
     */
    fun findStepsBlockById(id: Int): StepsBlock? {
        val manager = getModel()!!
        val qb = manager.stepsBlockDao!!.queryBuilder()
        val where = qb.where()

        try {
            where.eq("id", id)

            return qb.queryForFirst()
        } catch (e: SQLException) {
            Log.e(TAG, "findStepsBlockById SQL error", e)
            return null
        }

    }

    /**
     * Asynchronously posts one block. On success the server-assigned id is copied onto the local
     * row, which drops it from the id-0 set so it is not sent again. On failure the row keeps id 0
     * and the next sync retries it.
     */
    private fun createStepsBlockOnServer(stepsBlock: StepsBlock) {
        rest.restStepsBlock.create(RestStepsBlock.Wrapper(stepsBlock),
                object : Callback<RestStepsBlock.Wrapper> {
                    override fun success(wrapper: RestStepsBlock.Wrapper, response: Response) {
                        try {
                            stepsBlock.id = wrapper.stepsBlock.id
                            getModel()!!.stepsBlockDao.update(stepsBlock)
                            if (delegate != null) {
                                delegate!!.serviceFinished(this@StepsBlockService)
                            }
                        } catch (e: SQLException) {
                            Log.e(TAG, "StepsBlock not updated in local DB", e)
                            if (delegate != null) {
                                // Here the server already holds the block, but the local row still
                                // has id 0, so a later sync will post it again.
                                delegate!!.serviceFailed(this@StepsBlockService, "StepsBlock sync succeeded on server, but failed to update locally")
                            }
                        }

                    }

                    override fun failure(retrofitError: RetrofitError) {
                        Log.e(TAG, "REST call failed for createStepsBlockOnServer: ", retrofitError)
                        if (delegate != null) {
                            delegate!!.serviceFailed(this@StepsBlockService, "StepsBlock sync failed")
                        }
                    }
                })
    }

    /**
     * When consolidated is true the request carries UNCONSOLIDATED_DAYS (3); otherwise it carries
     * null. In both cases it sends the device's time-zone id.
     */
    fun refreshStepsBlocksFromServer(consolidated: Boolean) {
        rest.restStepsBlock.get(if (consolidated) UNCONSOLIDATED_DAYS else null, TimeZone.getDefault().id,
                object : Callback<RestStepsBlock.StepsBlockList> {
                    override fun success(stepsBlocks: RestStepsBlock.StepsBlockList, response: Response) {
                        val manager = getModel()
                        val db = manager!!.writableDatabase
                        db.beginTransaction()
                        // Every local row is deleted first, including unsent id-0 blocks. A failed
                        // delete sets success to false, so the inserts below still run but the
                        // transaction is not committed.
                        var success = deleteAll()
                        for (stepsBlock in stepsBlocks.stepsBlocks!!) {
                            Log.v(TAG, "Received steps block: start = " + stepsBlock.start + ", count = " + stepsBlock.count)
                            // Blocks without a start are dropped because fillLocalDate needs one.
                            if (stepsBlock.start == null) {
                                continue
                            }
                            stepsBlock.fillLocalDate(stepsBlock.start!!)
                            try {
                                manager.stepsBlockDao.create(stepsBlock)
                            } catch (e: SQLException) {
                                Log.e(TAG, "Block could not be saved", e)
                                success = false
                                break
                            }

                        }
                        // Android's endTransaction commits only if setTransactionSuccessful was
                        // called. Otherwise the delete and the inserts made in the transaction are
                        // rolled back together.
                        if (success) {
                            db.setTransactionSuccessful()
                        }
                        db.endTransaction()
                        // The delegate is told it finished only after the consolidated-day refresh
                        // has also succeeded. A failure at either stage reports serviceFailed
                        // instead.
                        if (success) {
                            // Now load consolidated steps
                            refreshConsolidatedStepsFromServer { success ->
                                if (success) {
                                    if (delegate != null) {
                                        delegate!!.serviceFinished(this@StepsBlockService)
                                    }
                                } else {
                                    if (delegate != null) {
                                        delegate!!.serviceFailed(this@StepsBlockService, "Consolidated steps could not be refreshed")
                                    }
                                }
                            }
                        } else {
                            if (delegate != null) {
                                delegate!!.serviceFailed(this@StepsBlockService, "Steps blocks could not be saved")
                            }
                        }
                    }

                    override fun failure(retrofitError: RetrofitError) {
                        Log.e(TAG, "steps blocks could not be retrieved from the server")
                        if (delegate != null) {
                            delegate!!.serviceFailed(this@StepsBlockService, "Steps blocks could not be retrieved from the server")
                        }
                    }
                }
        )
    }

    /**
     * Unlike the full refresh, this merges server blocks into the table without deleting anything.
     * It reports progress 10 before the request and 30 once the response arrives.
     */
    fun collectStepsBlocksFromServer(from: Date) {
        if (delegate != null) {
            delegate!!.serviceProgress(this@StepsBlockService, 10)
        }
        // The date is sent as the string form that the service's Gson instance produces for it.
        rest.restStepsBlock.getFrom(rest.gson.toJsonTree(from).asString,
                object : Callback<RestStepsBlock.StepsBlockList> {
                    override fun success(stepsBlocks: RestStepsBlock.StepsBlockList, response: Response) {
                        if (delegate != null) {
                            delegate!!.serviceProgress(this@StepsBlockService, 30)
                        }
                        val manager = getModel()
                        var success = true
                        val db = manager!!.writableDatabase
                        db.beginTransaction()
                        for (stepsBlock in stepsBlocks.stepsBlocks!!) {
                            Log.v(TAG, "Received steps block: {" +
                                    "start: " + stepsBlock.start +
                                    ", count: " + stepsBlock.count +
                                    ", duration: " + stepsBlock.duration +
                                    ", id: " + stepsBlock.id + ")}")
                            if (stepsBlock.start == null) {
                                continue
                            }
                            try {
                                // Matching is by server id only. An existing row has its start,
                                // local date, count and duration overwritten even if its start was
                                // different.
                                var block = findStepsBlockById(stepsBlock.id)
                                if (block != null) {
                                    Log.v(TAG, "Updating block with id: " + block.id + ", start: " + block.start)
                                    block.start = stepsBlock.start!!
                                    block.fillLocalDate(stepsBlock.start!!)
                                    block.count = stepsBlock.count
                                    block.duration = stepsBlock.duration
                                    manager.stepsBlockDao!!.update(block)
                                } else {
                                    Log.v(TAG, "Creating new block")
                                    stepsBlock.fillLocalDate(stepsBlock.start!!)
                                    manager.stepsBlockDao!!.create(stepsBlock)
                                }
                            } catch (e: SQLException) {
                                Log.e(TAG, "Block could not be saved", e)
                                success = false
                                break
                            }

                        }
                        // As in the full refresh, a failed save leaves the transaction
                        // uncommitted, so no block from this response is kept.
                        if (success) {
                            db.setTransactionSuccessful()
                        }
                        db.endTransaction()
                        if (success) {
                            if (delegate != null) {
                                delegate!!.serviceFinished(this@StepsBlockService)
                            }
                        } else {
                            if (delegate != null) {
                                delegate!!.serviceFailed(this@StepsBlockService, "Steps blocks could not be saved")
                            }
                        }
                    }

                    override fun failure(retrofitError: RetrofitError) {
                        Log.e(TAG, "steps blocks could not be retrieved from the server")
                        if (delegate != null) {
                            delegate!!.serviceFailed(this@StepsBlockService, "Steps blocks could not be retrieved from the server")
                        }
                    }
                }
        )
    }

    /**
     * Sums count over all blocks, or only over those with a non-zero id when synced is true.
     * Returns 0 when the sum is null (no matching rows) and null on an SQL error.
     */
    fun countSteps(synced: Boolean): Long? {
        val manager = getModel()!!
        val builder = manager.stepsBlockDao!!.queryBuilder()
        builder.selectRaw("sum(count)")
        try {
            if (synced) {
                builder.where().ne("id", 0)
            }
            val statement = builder.prepareStatementString()
            Log.v(TAG, "statement " + statement)
            val query = manager.stepsBlockDao.queryRaw(statement)
            val result = query.firstResult
            if (result == null || result.size == 0 || result[0] == null) {
                return 0L
            }
            return java.lang.Long.valueOf(result[0])
        } catch (e: SQLException) {
            Log.e(TAG, "steps blocks count query error", e)
            return null
        }

    }

    /**
     * Counts every row, with the same empty-result and error handling as countSteps.
     */
    fun countStepsBlocks(): Long? {
        val manager = getModel()!!
        val builder = manager.stepsBlockDao!!.queryBuilder()
        builder.selectRaw("count()")
        try {
            val statement = builder.prepareStatementString()
            Log.v(TAG, "statement " + statement)
            val query = manager.stepsBlockDao.queryRaw(statement)
            val result = query.firstResult
            if (result == null || result.size == 0 || result[0] == null) {
                return 0L
            }
            return java.lang.Long.valueOf(result[0])
        } catch (e: SQLException) {
            Log.e(TAG, "steps blocks count query error", e)
            return null
        }

    }

    fun createBoostStepsBlock(booster: Int) {
        val block = StepsBlock()
        // ID 0 marks the block as not yet synchronized with the server
        block.id = 0
        // Randomize the time a little bit so that lots of boosts coming in doesn't generate duplicates
        val randomTimeOffset = (Math.random() * 998).toLong() + 1
        // The offset is 1 to 998 ms: Math.random() * 998 truncates to 0..997, and then 1 is added.
        block.start = DateHelpers.addMilliSeconds(Date(), randomTimeOffset)

        block.count = booster
        // A negative duration keeps boost blocks out of countStepsForDayUpTo, which requires
        // duration >= 0.
        block.duration = -1
        try {
            val manager = getModel()!!
            manager.stepsBlockDao!!.create(block)
        } catch (e: SQLException) {
            Log.e(TAG, "Boost could not be saved", e)
        }

    }

    /**
     * The delete has no where clause, so it removes every row. Returns false instead of throwing
     * on an SQL error.
     */
    fun deleteAll(): Boolean {
        val manager = getModel()!!
        val deleteBuilder = manager.stepsBlockDao.deleteBuilder()
        try {
            manager.stepsBlockDao.delete(deleteBuilder.prepare())
            return true
        } catch (e: SQLException) {
            Log.e(TAG, "StepsBlocks delete all error", e)
            return false
        }

    }

    /**
     * Sums count for blocks whose start is at or after the bound from
     * DateHelpers.startOfDay(start, 0) and strictly before start. Blocks with a negative duration
     * are excluded, and so are non-positive counts when positiveOnly is set. For example, with
     * start at 14:30, a block starting at 14:30 itself is not counted.
     */
    @Throws(SQLException::class)
    fun countStepsForDayUpTo(start: Date, positiveOnly: Boolean): Int {
        val manager = getModel()!!
        val builder = manager.stepsBlockDao!!.queryBuilder()
        builder.selectRaw("sum(count)")
        val where = builder.where()
        where.lt("start", SelectArg()).and().ge("start", SelectArg()).and().ge("duration", 0)
        if (positiveOnly) {
            where.and().gt("count", 0)
        }

        val statement = builder.prepareStatementString()
        Log.v(TAG, "statement " + statement)

        // The values are bound in the order the placeholders were added: the lt bound (endDate)
        // first, then the ge bound (startDate). Swapping them would reverse the range.
        val endDate = Timestamp(start.getTime()).toString()
        val startDate = Timestamp(DateHelpers.startOfDay(start, 0).getTime()).toString()
        val result = manager.stepsBlockDao.queryRaw(statement, endDate, startDate).firstResult
        // A null first column means no rows matched, and the method returns 0.
        if (result != null && result.size != 0 && result[0] != null) {
            val steps = Integer.valueOf(result[0])
            Log.v(TAG, "countStepsForDayUpTo: $start = $steps")
            return steps
        }

        Log.v(TAG, "countStepsForDayUpTo: $start returned nothing")
        return 0

    }

    /**
     * Returns the block with the latest start, or null. When start is given, only blocks at or
     * after that day's start bound qualify, and there is no upper bound, so a block from a later
     * day can be returned.
     */
    @Throws(SQLException::class)
    fun findMostRecentStepsBlockFor(start: Date?): StepsBlock? {
        val manager = getModel()!!
        val qb = manager.stepsBlockDao!!.queryBuilder()
        qb.orderBy("start", /* ascending =  */ false)
        qb.limit(1L)
        if (start != null) {
            qb.where().ge("start", DateHelpers.startOfDay(start, 0))
        }
        val list = qb.query()
        if (list.size > 0) {
            val stepsBlock = list[0]
            Log.v(TAG, "mostRecentStepsBlock: start = " + stepsBlock.start + ", count = " + stepsBlock.count + ", duration = " + stepsBlock.duration)
            return stepsBlock
        } else {
            Log.v(TAG, "mostRecentStepsBlock not found")
            return null
        }

    }

    /**
     * A zero count is skipped unless allowZero is set, and any existing row at that start then
     * keeps its old values. Otherwise the row for this start is created or found, and its count,
     * duration and id are overwritten. The default id of 0 marks it unsent, so the next sync posts
     * it.
     */
    @Throws(SQLException::class)
    fun persistStepsBlock(start: Date, count: Int, duration: Int, allowZero: Boolean, id : Int = 0) {
        Log.v(TAG, "persistStepsBlock start = $start, count= $count, duration = $duration")
        if (!allowZero && count == 0) {
            Log.v(TAG, "count is 0, skipping persist")
        } else {
            var block = findOrCreateStepsBlock(start)!!
            block.count = count
            block.duration = duration
            block.id = id
            getModel()!!.stepsBlockDao!!.update(block)
        }
    }

    /**
     * Nothing is stored when the attendance has no event. Outside the event's first day, the block
     * is stored unchanged.
     */
    @Throws(SQLException::class)
    fun persistStepsBlockFairly(start: Date, count: Int, duration: Int, allowZero: Boolean, attendance: Attendance) {
        val event = attendance.event
        if (event != null) {
            if (event.isInFirstDay(start)) {
                Log.v(TAG, "first day block")
                // Example: with 1000 steps and a fair count of 400, overflow is 600 and the block
                // keeps 400 steps. The 400 steps get 400 * 600 / 1000 = 240 s of a 600 s duration.
                val fairCount = determineFairCount(count, start, event)
                val overflow = count - fairCount
                if (overflow > 0) {
                    // Steps above the event's cap are moved to one second before the event starts,
                    // so they stay in the database but fall outside the event. Each overflow is
                    // added to the steps already moved there.
                    val firstBlockEnd = DateTime(event.getEventStart()).minusSeconds(1).toDate()
                    // Duration is split in proportion to the step count, in 64-bit to avoid
                    // overflow. Example: 1000 steps over 600 s with a fair count of 400 gives
                    // overflow 600 steps over 360 s.
                    val overflowDuration = overflow.toLong() * duration / count
                    // Fetched first so that the new overflow can be added to the count and
                    // duration already stored there. The persist call then resets that row's id to
                    // 0, so it will be posted again.
                    val moved = findOrCreateStepsBlock(firstBlockEnd)!!
                    persistStepsBlock(firstBlockEnd, moved.count + overflow.toInt(), moved.duration + overflowDuration.toInt(), allowZero)
                }
                // The fair part keeps the original start, and its duration is the same share of
                // the original duration as its share of the count (all of it for a count of 0).
                persistStepsBlock(start, fairCount.toInt(), if (count == 0) duration else (fairCount.toLong() * duration / count).toInt(), allowZero)
            } else {
                Log.v(TAG, "not first day block, persisting as one")
                persistStepsBlock(start, count, duration, allowZero)
            }
        }
    }

    /**
     * Returns the smaller of the step count and the event's maximum for this start, as a Long. For
     * example, 500 steps against a maximum of 300 gives 300, and 200 steps gives 200.
     */
    private fun determineFairCount(stepCount: Int, start: Date, event: Event): Long {
        // Caps the step count at the maximum the event allows for this start
        val maxAllowed = event.maxAllowedStepCount(start)
        return if (stepCount.toLong() <= maxAllowed) stepCount.toLong() else maxAllowed
    }

    /**
     * Fetches per-day consolidated totals for UNCONSOLIDATED_DAYS days in the device's time zone.
     * Each total is stored as a block starting at its date, lasting ONE_DAY, with zero counts
     * allowed. The outcome is reported only through completion, never the delegate.
     */
    fun refreshConsolidatedStepsFromServer(completion: (Boolean) -> Unit) {
        rest.restStepsConsolidation.get(UNCONSOLIDATED_DAYS, TimeZone.getDefault().id,
            object: Callback<RestStepsConsolidation.StepsConsolidationList> {
                override fun success(stepsConsolidations: RestStepsConsolidation.StepsConsolidationList, response2: Response) {
                    try {
                        var consolidatedCount = 0
                        stepsConsolidations.stepsConsolidations!!.forEach { stepsConsolidation ->
                            run {
                                // The id comes from the current milliseconds reduced modulo
                                // Integer.MAX_VALUE. A non-zero id keeps these rows out of the
                                // unsent set, so they are not posted back, and countSteps(true)
                                // includes them.
                                persistStepsBlock(stepsConsolidation.date!!, stepsConsolidation.count!!, ONE_DAY, true ,
                                    (System.currentTimeMillis() % Integer.MAX_VALUE).toInt())
                                consolidatedCount += stepsConsolidation.count!!
                            }
                        }
                        Log.v(TAG, "Total count of consolidated steps added is " + consolidatedCount)
                        completion(true)
                    } catch (e: SQLException) {
                        Log.e(TAG, "An error occured while saving consolidated steps: ${e.message}")
                        // No transaction wraps this loop, so days saved before the failing one
                        // stay in the table.
                        completion(false)
                    }

                }

                override fun failure(retrofitError: RetrofitError) {
                    // No error is logged here; the caller learns of the failure only through
                    // completion(false).
                    completion(false)
                }
            })
    }

}
