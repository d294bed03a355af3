/*
 * A ListView adapter that builds a leaderboard from three asynchronous REST calls: the user's own
 * rank, event statistics and the event's ranking list. Each success callback stores its result in
 * a field and calls notifyDataSetChanged, so the list redraws whenever any reply arrives, in any
 * order. getView maps fixed positions to sections: 0 title, 1–4 personal rows, 5 title, 6–10 stat
 * rows, 11 title, 12 onward rankings. Row views are reused through holder objects kept in each
 * view's tag, and failed requests leave the placeholders in place.
 */
package com.solrodor.walkingchallenge.app.leaderboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.solrodor.helpers.CountryHelper
import com.solrodor.helpers.DistanceHelpers
import com.solrodor.helpers.Formatters
import com.solrodor.model.ModelManager
import com.solrodor.model.PersonalRanking
import com.solrodor.model.Ranking
import com.solrodor.model.Stat
import com.solrodor.model.Theme
import com.solrodor.model.rest.AnalyzeQRRequest
import com.solrodor.model.rest.AnalyzeQRResponse
import com.solrodor.model.rest.RestRanking
import com.solrodor.model.rest.RestStat
import com.solrodor.services.ThemeService
import com.solrodor.services.ticket.TicketService
import com.solrodor.services.user.UserAttribute
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.R

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class LeaderboardAdapter(private val context: Context) : BaseAdapter(), Refreshable {
	/**
	 * Holder for a section title row, stored in the view's tag so a recycled view skips
	 * findViewById.
	 */
	class TitleCell {
		var title: TextView? = null
	}
	
	/**
	 * Shared by personal rows and stat rows, since both use the same layout, so a recycled view
	 * from either section fits the other.
	 */
	class StatCell {
		var name: TextView? = null
		var value: TextView? = null
	}
	
	class RankingCell {
		var rank: TextView? = null
		var flag: ImageView? = null
		var nick: TextView? =	null
		var steps: TextView? = null
	}
	
	/**
	 * Null until readRankings succeeds, and getCount shows no rows at all while it is null.
	 */
	private var rankings: List<Ranking>? = null
	private val inflater: LayoutInflater
	/**
	 * Null until readStats succeeds; statCell and the third title fall back to placeholders
	 * meanwhile.
	 */
	private var stat: Stat? = null

	/**
	 * Read once at construction, and applied only when a cell is first inflated.
	 */
	private val currentTheme: Theme = ThemeService(context).currentTheme
	
	
	private var personalRanking: PersonalRanking? = null

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Requests start as soon as the adapter is built, after the inflater is set, so later
        // redraws can inflate rows.
        refresh()
    }
	
	
	/**
	 * Null when there is no current user or no active attendance.
	 */
	private fun getEventName(): String? {
        val us = UserService(context)
        val attendance = us.getCurrentUser()?.getActiveAttendance()
        return attendance?.event?.name
	}

    /**
     * The three requests are independent and their replies may come back in any order.
     */
    override fun refresh() {
        readPersonalRankings()
        readStats()
        readRankings()
    }

	
	private fun readPersonalRankings() {
		val mgr = ModelManager.getInstance(context)
		// The fixed MAGICAL_RANK value is sent as the request body, and the reply's rank object
		// carries both the rank and the step total.
		mgr.rest.restAnalyzeQR.performRequest(AnalyzeQRRequest(MAGICAL_RANK), object : Callback<AnalyzeQRResponse>{
			override fun success(analyzeQRResponse: AnalyzeQRResponse, response: Response){

				personalRanking = PersonalRanking()
				personalRanking?.rank = analyzeQRResponse.rank.rank
				personalRanking?.stepCount = analyzeQRResponse.rank.total
				// The scan count comes from local tickets, not from the reply.
				personalRanking?.scanCount = TicketService(context).getTicketCount()

				notifyDataSetChanged()

			}
			// On failure personalRanking keeps its old value, so rows keep showing "..." or
			// earlier numbers.
			override fun failure(retrofitError: RetrofitError){
			}
		})

	}

	
	private fun readStats() {

		val mgr = ModelManager.getInstance(context)
        // getEventName may be null here, and it is passed on unchanged.
        mgr.rest.restStat.get(getEventName(), object : Callback<RestStat.StatsList> {
            override fun success(statsList: RestStat.StatsList, response: Response){
                stat = statsList.stat
                notifyDataSetChanged()
            }
            override fun failure(retrofitError: RetrofitError){}
        })
	}

	
	private fun readRankings() {

		val mgr = ModelManager.getInstance(context)
		// Without an active event no rankings are asked for, unlike readStats, which passes the
		// null name on.
		val eventName = getEventName() ?: return
		mgr.rest.restRanking.queryForEvent(eventName, object : Callback<RestRanking.RankingsList>{
            override fun success(rankingsList: RestRanking.RankingsList, response: Response){
                rankings = rankingsList.rankings
                notifyDataSetChanged()
            }
            override fun failure(retrofitError: RetrofitError){
            }
        })

	}
	
	
	override fun getCount(): Int {
		// fixed rows: two titled sections plus the rankings title
		val baseCount = 12
		return if (rankings != null)
			baseCount + rankings!!.size
		else
			0
	}
	
	/**
	 * Rows are drawn straight from the fields in getView, so no item objects or ids are provided.
	 */
	override fun getItem(position: Int): Any? {
		return null
	}
	
	override fun getItemId(position: Int): Long {
		return 0
	}
	
	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		// my ranking
		if (position == 0) {
			return titleCell(convertView, "My Ranking", parent)
		}
		// my ranking stats
		else if (position in 1..4) {
			return personalRankingCell(convertView, position - 1, parent)
		}
		// title
		else if (position == 5) {
			return titleCell(convertView, "Event Statistics", parent)
		}
		// stats
		else if (position in 6..10) {
			// For example, position 7 becomes stat index 1, the yesterday's-average row.
			return statCell(convertView, position - 6, parent)
		}
		// title
		else if (position == 11) {
			// Falls back to "Top Steppers" when stats haven't loaded or carry no message.
			return titleCell(convertView, if (stat != null && stat!!.message != null ) stat!!.message else "Top Steppers", parent)
		}
		// rankings
		else {
			return rankingCell(convertView, position - 12, parent)
		}
	}

	private fun titleCell(convertView: View?, title: String, parent: ViewGroup): View {
		var view = convertView
		
		val cell: TitleCell
		// The tag type is checked because the list may hand over a view from another section; such
		// a view is dropped and a new one is inflated.
		if (view != null && view.tag is TitleCell) {
			cell = view.tag as TitleCell
		} else {
			cell = TitleCell()
			view = inflater.inflate(R.layout.leaderboard_section_title, parent, false)!!
			// Colour is set only on inflation, so recycled title views keep it.
			view.setBackgroundColor(currentTheme.secondaryColorId)
			cell.title = view.findViewById<View>(R.id.title) as TextView
			view.tag = cell
		}
		
		cell.title!!.text = title
		
		return view
	}

	private fun personalRankingCell(convertView: View?, position: Int, parent: ViewGroup): View {

		
		val cell: StatCell
		var view = convertView
		if (view != null && view.tag is StatCell) {
			cell = view.tag as StatCell
		} else {
			cell = StatCell()
			view = inflater.inflate(R.layout.leaderboard_stat_row, parent, false)!!
			cell.name = view.findViewById<View>(R.id.name) as TextView
			cell.value = view.findViewById<View>(R.id.value) as TextView
			view.tag = cell
		}
		
		var name: String
		var value: String
		when (position) {
		
			// ranking
		0 -> {
				name = "Ranking"
				// "..." stands in until the personal ranking reply has arrived.
				value = if(personalRanking != null) "#" + personalRanking!!.rank else "..."
			}
		
			// steps
			1 -> {
				name = "My steps"
				value = if(personalRanking != null) Formatters.stepsFormatter().format(personalRanking!!.stepCount.toLong()) else "..."
			}
		
			// distance
			2 -> {
				name = "Distance"
				// Units depend on the current user's setting; see stepsToDistance.
				value = if(personalRanking != null) stepsToDistance(personalRanking!!.stepCount) else "..."
			}
		
			// scans
			3 -> {
				name = "Scans"
				value = if(personalRanking != null) "" + personalRanking!!.scanCount else "..."
			}
		
			else -> {
				name = "Wtf"
				value = "N/A"
			}
		}
		
		cell.name!!.text = name
		cell.value!!.text = value
		
		return view
	}
	
	private fun statCell(convertView: View?, position: Int, parent: ViewGroup): View {
		val cell: StatCell
		var view = convertView
		if (view != null && view.tag is StatCell) {
			cell = view.tag as StatCell
		} else {
			cell = StatCell()
			view = inflater.inflate(R.layout.leaderboard_stat_row, parent, false)!!
			cell.name = view.findViewById<View>(R.id.name) as TextView
			cell.value = view.findViewById<View>(R.id.value) as TextView
			view.tag = cell
		}
		
		var name: String
		var value: String
		
		// While stat is null, the row shows the layout's defaults, also when the view is recycled.
		if (stat != null) {
			when (position) {
			
			// total steps
			0 -> {
					name = "Total steps"
					value = Formatters.stepsFormatter().format(stat!!.totalSteps.toLong())
				}
			
			// yesterday's avg
			1 -> {
					name = "Yesterday's average steps"
					value = Formatters.stepsFormatter().format(stat!!.ydayavg.toLong())
				}
			
			// yesterday's champ
			2 -> {
					name = "Yesterday's top stepper"
					value = stat!!.ydayChamp
				}
			
			// event start
			3 -> {
					name = "Event starts"
					// A missing start or end date is shown as an empty value.
					value = if (stat!!.eventStart != null) Formatters.dateTimeFormatter().format(stat!!.eventStart) else ""
				}
			
			// event end
			4 -> {
					name = "Event ends"
					value = if (stat!!.eventEnd != null) Formatters.dateTimeFormatter().format(stat!!.eventEnd) else ""
				}
			
			else -> {
					name = "Wtf"
					value = "N/A"
				}
			}
			
			cell.name!!.text = name
			cell.value!!.text = value
		} else {
			cell.name!!.text = ""
			cell.value!!.text = "…"
		}
		
		return view
	}
	
	private fun rankingCell(convertView: View?, position: Int, parent: ViewGroup): View {
		
		val cell: RankingCell
		var view = convertView
		if (view != null && view.tag is RankingCell) {
			cell = view.tag as RankingCell
		} else {
			cell = RankingCell()
			view = inflater.inflate(R.layout.leaderboard_ranking_row, parent, false)!!
			cell.rank = view.findViewById<View>(R.id.rank) as TextView
			// The flag is hidden at inflation time; since the theme is fixed for the adapter's
			// life, recycled rows stay consistent.
			if (currentTheme.hiddenUserAttributeSet.contains(UserAttribute.COUNTRY)) {
				view.findViewById<View>(R.id.flag).visibility = View.GONE
			}
			// The lookups are cast to nullable types, so the fields below are set with safe calls.
			cell.flag = view.findViewById<View>(R.id.flag) as ImageView?
			cell.nick = view.findViewById<View>(R.id.nick) as TextView?
			cell.steps = view.findViewById<View>(R.id.steps) as TextView?
			view.setTag(cell)
		}
		
		if (rankings != null) {
			// position here is already offset by 12 in getView.
			val ranking = rankings!![position]
			cell.rank?.text = "#" + ranking.rank
			// The flag image is picked from the ranking's two-letter country code.
			cell.flag?.setImageResource(CountryHelper.getFlagImageId(context, ranking.countryCode2))
			cell.nick?.text = ranking.nickName
			cell.steps?.text = Formatters.stepsFormatter().format(ranking.stepCount)
		}
		
		return view
	}
	
	/**
	 * Kilometres are used only when a current user exists and is metric; otherwise, including when
	 * there is no user, the result is in miles.
	 */
	private fun stepsToDistance(steps: Int): String {

        val us = UserService(context)

		val usr = us.getCurrentUser()
		val sf = Formatters.distanceFormatter()
		
		if (usr != null && usr.isMetric()) {
			return sf.format(DistanceHelpers.stepsToKilometers(steps)) + " Kilometers"
		} else {
			return sf.format(DistanceHelpers.stepsToMiles(steps)) + " Miles"
		}
	}
	
	companion object {
		private val TAG = LeaderboardAdapter::class.java.getSimpleName()
		
		/**
		 * Sent in place of a scanned code when asking for the user's own rank.
		 */
		private val MAGICAL_RANK = "---RANK---"
	}
}
