/*
 * Download callback that reads the game id from a parsed task's info, under the page's JSON key,
 * and reports a download-button stat through the application's stats reporter.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.download.DownloadCallback;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadStatListener implements DownloadCallback
{
	final RecommendPage page;
	
	DownloadStatListener(RecommendPage page)
	{
		this.page = page;
	}
	
	@Override
    public void onTaskParsed(JSONObject info)
    {
		try
        {
			// Info lacking the nested object or gameId makes these getters throw, and the stat is
			// skipped.
			int appid = info.getJSONObject(RecommendPage.jsonObjKey).getInt("gameId");
			this.page.app.getStatsReporter().addStat("btn_down`yjanck`" + appid + "`");
        }
        catch(JSONException e)
        {
        	
        }	
    }
}
