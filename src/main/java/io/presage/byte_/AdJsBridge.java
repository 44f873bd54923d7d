/*
 * Exposes methods to JavaScript running in a WebView through @JavascriptInterface. Most of them
 * pass straight through to the wrapped NewAd, either reading its fields or forwarding format
 * events and actions. getUrl runs a network fetch on its own thread and waits up to a caller-given
 * timeout. sendVideoTrack posts a log record to the "videotracking" endpoint of SdkCore's network.
 * Both record a status and a value in a w object and return its string form.
 */
package io.presage.byte_;

import a.m;
import a.z;

import android.webkit.JavascriptInterface;

import com.g.a.f;
import com.g.a.w;

import io.presage.ads.NewAd;
import io.presage.char_.SdkCore;
import io.presage.model.Parameter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class AdJsBridge {

	private NewAd ad;

	public AdJsBridge(NewAd ad) {
		this.ad = ad;
	}

	@JavascriptInterface
	public void execute(String action) {
		ad.onExecuteAction(action);
	}

	@JavascriptInterface
	public String get(String param_name) {

		// The overridden parameter is handed to a new f's b method, and that string is what the
		// script receives.
		Parameter p = ad.getOverridedParameter(param_name);
		return (new f()).b(p);
	}

	@JavascriptInterface
	public String getAd() {
		return ad.getJsonAd();
	}

	@JavascriptInterface
	public String getCampaignId() {
		return ad.getCampaignId();
	}

	@JavascriptInterface
	public String getId() {
		return ad.getId();
	}

	@JavascriptInterface
	public String getLinkUrl() {
		return ad.getLinkUrl();
	}

	@JavascriptInterface
	public String getAdvertiserId() {
		return ad.getAdvertiser().getId();
	}

	@JavascriptInterface
	public String getAdvertiserName() {
		return ad.getAdvertiser().getName();
	}

	@JavascriptInterface
	public void onFormatError(String paramString1, String paramString2) {
		this.ad.onFormatError(paramString1, paramString2);
	}

	@JavascriptInterface
	public void onFormatEvent(String paramString) {
		this.ad.onFormatEvent(paramString);
	}

    // Used javascript interface to get clientTrackerPattern
    @JavascriptInterface
    public String getClientTrackerPattern() {
        return ad.getClientTrackerPattern();
    }

	/**
	 * timeout is in milliseconds. Each call starts a fresh thread for the fetch and blocks the
	 * calling thread until the fetch finishes or the timeout passes.
	 */
	@JavascriptInterface
	public String getUrl(String url, long timeout) {
		w res = new w();

		FutureTask<String> task = new FutureTask<String>(new UrlFetchCallable(url));
		new Thread(task).start();
		try {
			// Any failure inside the fetch, such as a malformed URL, arrives here as an
			// ExecutionException and is reported with status "error" and the exception text.
			String content = (String) task.get(timeout, TimeUnit.MILLISECONDS);

			res.a("status", "ok");
			res.a("value", content);
		} catch (InterruptedException e) {
			res.a("status", "error");
			res.a("value", e.toString());
			e.printStackTrace();
		} catch (ExecutionException e) {
			res.a("status", "error");
			res.a("value", e.toString());
			e.printStackTrace();
		} catch (TimeoutException e) {
			// On timeout the task is cancelled with interruption, so a fetch taking 3000 ms with a
			// timeout of 2000 is abandoned and reported as an error.
			task.cancel(true);
			res.a("status", "error");
			res.a("value", e.toString());
			e.printStackTrace();
		}

		return res.toString();
	}

	@JavascriptInterface
	public String sendVideoTrack(String event) {
		w res = new w();
		JSONObject content = new JSONObject();
		// The log record comes from the request factory, and the ad's identifiers are nested under
		// its "content" key.
		JSONObject logdata = SdkCore.getInstance().getNetwork().getRequestFactory().createLogData();
		try {
			content.put("event", event);
			content.put("campaign_id", this.ad.getCampaignId());
			content.put("advert_id", this.ad.getId());
			content.put("advertiser_id", this.ad.getAdvertiser().getId());
			content.put("id", this.ad.getAdUnitId());
			logdata.put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		z headers = SdkCore.getInstance().getNetwork().getRequestFactory().createHeaders();
		// The network is prepared with the SDK context before the request goes out.
		SdkCore.getInstance().getNetwork().prepare(SdkCore.getInstance().getContext());
		SdkCore
				.getInstance()
				.getNetwork()
				.sendRequest(SdkCore.getInstance().getNetwork().getEndpoint("videotracking"), headers, 1,
						logdata.toString(), null, null);

		// The reply is "ok" once sendRequest has been called, whatever the outcome of the request.
		res.a("status", "ok");
		res.a("value", "");
		return res.toString();
	}

	/**
	 * Fetches the text behind a URL for getUrl, using SdkCore's network and a text/xml
	 * Content-Type header.
	 */
	private static class UrlFetchCallable implements Callable<String> {

		private String urlString;

		public UrlFetchCallable(String url) {
			this.urlString = url;
		}

		public String fetch() {
			URL url;
			try {
				url = new URL(urlString);
			} catch (MalformedURLException ex) {
				// A malformed URL and a file URL both fail with IllegalArgumentException before
				// any reading starts.
				throw new IllegalArgumentException(ex);
			}
			if (url.getProtocol().equals("file")) {
				throw new IllegalArgumentException("file URLs are not supported");
			}

			BufferedReader br = null;
			String content = "";
			try {
				if (url.getProtocol().equals("file")) {
					br = new BufferedReader(new FileReader(url.getPath()));
				} else {
					z headers = (new z.a_2()).a("Content-Type", "text/xml")
							.a();
					m r = SdkCore.getInstance().getNetwork().execute(urlString,
							headers, 0, "");
					br = new BufferedReader(new InputStreamReader(r.f().c()));
				}
				// Lines are joined without separators, so a body of "a\nb" comes back as "ab".
				for (String line = br.readLine(); line != null; line = br
						.readLine()) {
					content += line;
				}
			} catch (Exception e) {
				// return what has been read so far
				return content;
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (Exception e) {
					}
				}
			}

			return content;
		}

		@Override
		public String call() {
			return fetch();
		}
	}
}
