/*
 * Fetches group rankings for the current user's active event and shows them in a list: one title
 * row, then one row per group. The constructor reads the theme and starts an asynchronous query at
 * once. The success callback replaces the rankings and notifies the list, so the count stays zero
 * until data arrives. getView sends position 0 to the title cell and shifts every other position
 * down by one into the rankings list. Each row type keeps its TextViews in a holder stored on the
 * view's tag, so a recycled view is reused only when its tag holds the matching holder type.
 */
package com.solrodor.walkingchallenge.app.leaderboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.solrodor.helpers.Formatters
import com.solrodor.model.GroupRanking
import com.solrodor.model.ModelManager
import com.solrodor.model.Theme
import com.solrodor.model.rest.RestGroupRanking
import com.solrodor.services.ThemeService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.R

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Adapter for group challenge leaderboards
 */
class GroupLeaderboardAdapter(private val context: Context) : BaseAdapter(), Refreshable {

    /**
     * Stays null until the first successful query; while null the adapter reports no rows at all,
     * not even the title.
     */
    private var rankings: List<GroupRanking>? = null
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val currentTheme: Theme

    init {
        currentTheme = ThemeService(context).currentTheme
        // Calling refresh from the constructor starts loading as soon as the adapter exists.
        refresh()
    }

    private fun getEventName(): String? {
        return UserService(context).currentUser?.activeAttendance?.event?.name
    }

    override fun refresh() {
        readGroupRankings()
    }

    private fun readGroupRankings() {
        val modelManager = ModelManager.getInstance(context)
        // Without an active event there is nothing to rank, so no request is sent.
        val eventName = getEventName() ?: return
        modelManager.rest.restGroupRanking.queryForEvent(eventName, object : Callback<RestGroupRanking.GroupRankingsList> {
            override fun success(rankingsList: RestGroupRanking.GroupRankingsList, response: Response) {
                // The whole list is replaced, and notifyDataSetChanged makes the list view ask for
                // the count again and redraw every row.
                rankings = rankingsList.groupRankings
                notifyDataSetChanged()
            }

            override fun failure(retrofitError: RetrofitError) {
            }
        })
    }

    override fun getCount(): Int {
        // Adds one row for the title. For example, 5 rankings give 6 rows: position 0 is the title
        // and positions 1 to 5 show rankings 0 to 4.
        return rankings?.size?.let { it + 1 } ?: 0
    }

    /**
     * Rows have no item objects or distinct ids; getView reads the rankings by position instead.
     */
    override fun getItem(position: Int): Any? = null
    override fun getItemId(position: Int) = 0L

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View? = null
        if(position == 0) {
            val theme = ThemeService(context).currentTheme
            // Falls back to "Group" when the theme has no label, giving the title "Group
            // Rankings".
            var groupTitle = theme.groupTitleLabel ?: "Group"
            view = titleCell(convertView, "$groupTitle Rankings", parent)
        }
        else {
            view =  rankingCell(convertView, position-1, parent)
        }
        return view
    }

    private fun titleCell(convertView: View?, title:String, parent: ViewGroup): View {

        val view: View
        val tag = convertView?.tag
        val cell: TitleCell

        // A recycled ranking row carries a RankingCell tag, so it is not reused here; a fresh
        // title layout is inflated instead.
        if (convertView == null || tag !is TitleCell) {
            cell = TitleCell()
            view = inflater.inflate(R.layout.leaderboard_section_title, parent, false)
            // The background is set only on first inflation; reused title views keep the color
            // they already have.
            view.setBackgroundColor(currentTheme.secondaryColorId)
            cell.title = view.findViewById(R.id.title) as TextView?
            view.tag = cell

        } else {
            cell = tag
            view = convertView
        }

        // The text is set on both new and reused views, so a recycled cell never shows stale text.
        cell.title?.text = title

        return view
    }

    private fun rankingCell(convertView: View?, position: Int, parent: ViewGroup): View {

        val view: View
        val tag = convertView?.tag
        val cell: RankingCell

        // A recycled title row carries a TitleCell tag, so it is replaced by a freshly inflated
        // ranking row.
        if (convertView == null || tag !is RankingCell) {
            cell = RankingCell()
            view = inflater.inflate(R.layout.leaderboard_groupranking_row, parent, false)

            cell.rank = view.findViewById(R.id.rank) as TextView?
            cell.name = view.findViewById(R.id.name) as TextView?
            cell.steps = view.findViewById(R.id.steps) as TextView?

            view.tag = cell
        } else {
            cell = tag
            view = convertView
        }

        // The position was already shifted by getView, so index 0 here is the first ranking. For
        // example, rank 3 is shown as "#3".
        rankings?.let {
            val ranking = it[position]
            cell.rank!!.text="#"+ranking.rank
            cell.name!!.text=ranking.name
            cell.steps!!.text=Formatters.stepsFormatter().format(ranking.stepCount)
        }

        return view
    }

    /**
     * Holders that cache the looked-up TextViews so that reuse skips the findViewById calls.
     */
    class TitleCell {
        var title: TextView? = null
    }

    class RankingCell {
        var rank: TextView? = null
        var name: TextView? = null
        var steps: TextView? = null
    }

    companion object {
        private val TAG = GroupLeaderboardAdapter::class.java.getSimpleName()
    }

}
