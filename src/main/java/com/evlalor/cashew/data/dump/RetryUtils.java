package com.evlalor.cashew.data.dump;

import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.tool.ResponseHelper;

import java.net.HttpURLConnection;

public class RetryUtils {

	static int RETRY_COUNT = 5;
	static int SLEEP_DURATION = 1000;

	public interface ResponseRequest {

		public CacheEntry request() throws CacheException;

	}

	public interface StatusRequest {

		public DataManager.DownloadResult download() throws CacheException;

	}

	/**
	 * Tries up to RETRY_COUNT times, sleeping SLEEP_DURATION ms after each failed attempt; with 5
	 * and 1000 that is about 5 seconds of waiting at most. Returns null when every attempt fails.
	 */
	public static CacheEntry retryRequest(ResponseRequest request) {

		CacheEntry response = null;

		for (int i = 0; i < RETRY_COUNT; i++) {

			try {

				response = request.request();

				// An error code of -1 is treated as success.
				if (ResponseHelper.getErrorCode(response) == -1) {
					return response;
				}

				// not modified
				if (response != null && response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					return response;
				}

				// the request has failed and should be retried

			}
			catch (CacheException e) {
				// the request has failed and should be retried
			}

			try {
				Thread.sleep(SLEEP_DURATION);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag so callers can see the thread was interrupted.
				Thread.currentThread().interrupt();
			}

		}

		// the request has failed after N retries
		return null;

	}

	/**
	 * Same retry loop, but only Failed is retried; any other result returns at once.
	 */
	public static DataManager.DownloadResult retryDownload(StatusRequest request) {

		DataManager.DownloadResult result;

		for (int i = 0; i < RETRY_COUNT; i++) {

			try {

				result = request.download();

				if (result == DataManager.DownloadResult.Failed) {
					// the request has failed and should be retried
				}
				else {
					return result;
				}

			}
			catch (CacheException e) {
				// the request has failed and should be retried
			}

			try {
				Thread.sleep(SLEEP_DURATION);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}

		}

		// the request has failed after N retries
		return DataManager.DownloadResult.Failed;

	}

}
