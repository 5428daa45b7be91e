/*
 * Routes a link to whatever shows it: a tab in the current activity, a modal, a dedicated
 * activity, or another installed app. openItemInTab is the entry point. It first reselects a tab
 * that already shows the URL. Otherwise, for tt links, it works out a link type, gives a matching
 * registered ContentItem handler the first chance, and then dispatches by type to the private
 * openers. URLs that are not tt links go to the PDF path when they end in .pdf, and to
 * openExternalLink otherwise. Tab openers push onto the tab's TabStack with the same numeric type
 * codes that itemTypeCode returns, so the two must stay in step.
 */
package com.evlalor.cashew.item;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.CashewModalActivity;
import com.evlalor.cashew.activity.TabPagerAdapter;
import com.evlalor.cashew.activity.TabStack;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.forms.FormActivity;
import com.evlalor.cashew.forms.list.FormListActivity;
import com.evlalor.cashew.forms.list.FormMapListActivity;
import com.evlalor.cashew.item.contest.ContestFiles;
import com.evlalor.cashew.item.download.DownloadRequest;
import com.evlalor.cashew.item.download.DownloadTask;
import com.evlalor.cashew.item.player.PlayerController;
import com.evlalor.cashew.item.slideshow.SlideShowActivity;
import com.evlalor.cashew.item.tab.ContentItem;
import com.evlalor.cashew.tool.AnalyticsTracker;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.DialogHelper;
import com.evlalor.cashew.tool.UrlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ItemOpener {

    /**
     * Shared static registry used by every caller. findHandler scans it in insertion order.
     */
    private static List<ContentItem> handlers = new ArrayList<ContentItem>();

    public static void clearHandlers() {
        // Empties the registry, so findHandler returns null for every type until handlers are
        // present again.
        handlers.clear();
    }

    /**
     * Returns the first handler whose isValid accepts the type, so earlier entries win over later
     * ones. Returns null when none matches or the list is empty.
     */
    public static ContentItem findHandler(String type) {
        for (ContentItem handler : handlers) {
            if (handler.isValid(type)) {
                return handler;
            }
        }

        return null;
    }

    /**
     * Shorthand that derives the link type from the URL and allows jumping to an already open tab.
     */
    public static void openItem(Context context, String tabKey, String url) {
        openItemInTab(context, tabKey, url, null, true);
    }

    /**
     * DefaultLocale is suppressed because the .pdf test lowercases with the default locale.
     * Passing jump=false forces a fresh open even when a tab already shows the URL.
     */
    @SuppressLint("DefaultLocale")
    public static void openItemInTab(Context context, String tabKey, String url, String linkType, boolean jump) {
        // Avoid going to a content that is already being shown
        // But avoid this on files or special paths
        if (jump && !url.startsWith("tt://boxFiles/") && context instanceof CashewActivity) {
            // Only a CashewActivity has tabs to jump to.
            TabPagerAdapter tabPagerAdapter = ((CashewActivity) context).getTabPagerAdapter();
            // Without a pager adapter there is nothing to jump to, so the code falls through to a
            // normal open.
            if (tabPagerAdapter != null) {
                TabStack stack = tabPagerAdapter.findByUrl(url);
                if (stack != null && stack.peek() != null) {
                    tabPagerAdapter.selectTabById(stack.getTabId());
                    return;
                }
            }
        }

        if (UrlUtils.isTtLink(url)) {
            // An explicit linkType from the caller takes precedence over the type parsed from the
            // URL.
            if (linkType == null) {
                linkType = UrlUtils.getLinkType(url);
            }
            ContentItem handler = findHandler(linkType);
            // The handler is consulted before the built-in type names, so it can take over any of
            // them, but only under the isAvailable condition tested here.
            if (handler != null && !handler.isAvailable()) {
                handler.openItem(context, tabKey, url, null);
            } else if (linkType.equals("youTubeView")) {
                openYouTube(context, tabKey, url);
            } else if (linkType.equals("photos")) {
                openSlideShow(context, tabKey, url);
            } else if (linkType.equals("RSSWebView") || linkType.equals("web") || linkType.equals("webView")) {
                // All three web-style types share one opener, which pushes type code 1.
                openInTab(context, tabKey, url);
            } else if (linkType.equals("mapMultiple")) {
                openMapsInTab(context, tabKey, url);
            } else if (linkType.equals("details") || linkType.equals("twitter")) {
                openWebInTab(context, tabKey, url);
            } else if (linkType.equals("tabBar")) {
                openTabBarItem(tabKey, url);
            } else if (linkType.equals("pdf")) {
                openPdf(context, tabKey, url);
            } else if (linkType.equals("contest")) {
                openContest(context, tabKey, url);
            } else if (linkType.equals("formList")) {
                openFormList(context, tabKey, url);
            } else if (linkType.equals("formMapList")) {
                openFormMapList(context, tabKey, url);
            } else if (linkType.equals("form")) {
                openForm(context, tabKey, url);
            }
            // else if unknown type, just do nothing
        } else if (url.toLowerCase().endsWith(".pdf")) {
            openPdf(context, tabKey, url);
        } else {
            // Other URLs (eg. 'https:', 'tel:')
            openExternalLink(context, tabKey, url);
        }
    }

    /**
     * Maps a link type to the code the tab openers push: 1 for web types, 2 for mapMultiple, 0 for
     * details/twitter, 7 for formList, 8 for formMapList. Anything else, such as photos, pdf or
     * youTubeView, gives -1.
     */
    public static int itemTypeCode(String url) {
        int typeCode = -1;
        String linkType = UrlUtils.getLinkType(url);

        if (linkType.equals("RSSWebView") || linkType.equals("web") || linkType.equals("webView")) {
            typeCode = 1;
        } else if (linkType.equals("mapMultiple")) {
            typeCode = 2;
        } else if (linkType.equals("details") || linkType.equals("twitter")) {
            typeCode = 0;
        } else if (linkType.equals("formList")) {
            typeCode = 7;
        } else if (linkType.equals("formMapList")) {
            typeCode = 8;
        }

        return typeCode;
    }

    /**
     * Hands the URL to another app. The dial, SMS and mail branches check first that some activity
     * resolves the intent and show an error dialog if none does. The fallback branch instead
     * catches ActivityNotFoundException.
     */
    private static void openExternalLink(final Context context, String tabKey, String url) {
        if (UrlUtils.isTelLink(url)) {
            // The first six characters are dropped, and the remainder is both the analytics path
            // and the number after the "tel:" scheme.
            AnalyticsTracker.sendScreenPath(tabKey, url.substring(6));
            String telUri = "tel:" + url.substring(6);
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(telUri));
            // Starting an intent that nothing resolves would throw, so an empty query result leads
            // to a dialog instead.
            if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
                DialogHelper.showErrorDialog(context, R.string.missing_app_dial);
            } else {
                context.startActivity(intent);
            }
        } else if (UrlUtils.isSmsLink(url)) {
            // Same six-character strip as the dial branch, here rebuilt behind "sms:".
            AnalyticsTracker.sendScreenPath(tabKey, url.substring(6));
            String smsUri = "sms:" + url.substring(6);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
            intent.setData(Uri.parse(smsUri));
            if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
                DialogHelper.showErrorDialog(context, R.string.missing_app_sms);
            } else {
                context.startActivity(intent);
            }
        } else if (UrlUtils.isMailtoLink(url)) {
            AnalyticsTracker.sendScreenPath(tabKey, url.substring(7));
            MailTo mt = MailTo.parse(url);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
            // CC is put as null when the mailto URL has no cc field.
            intent.putExtra(Intent.EXTRA_CC, mt.getCc() != null ? new String[] { mt.getCc() } : null);
            if (mt.getSubject() != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            }
            if (mt.getBody() != null) {
                intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            }
            if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
                DialogHelper.showErrorDialog(context, R.string.missing_app_email);
            } else {
                context.startActivity(intent);
            }
        } else {
            // If the protocol is missing we add HTTP by default
            try {
                final String link = (url.matches("^[a-z]+://.*$")) ? url : "http://" + url;
                AnalyticsTracker.sendScreenPath(tabKey, "web");
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse(link));
                context.startActivity(myIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                com.crash.reporting.ErrorReporter.logException(e);
            }
        }
    }

    /**
     * A URL ending in "/yes" (any case) is rebuilt into a content URL with the app key and opened
     * externally; a null rebuild result opens nothing. Any other URL is pushed with code 1 onto
     * the tab named by tabKey, or goes to a modal outside a CashewActivity.
     */
    @SuppressLint("DefaultLocale")
    private static void openInTab(Context context, String tabKey, String url) {
        // Convert suffixed content URL and open it externally
        if (url.toLowerCase().endsWith("/yes")) {
            String newUrl = UrlUtils.buildContentUrl(AppGlobals.appConfig.getAppKey(), url);
            if (newUrl != null) {
                openExternalLink(context, tabKey, newUrl);
            }
        }
        // Open in the tabview
        else {
            if (context != null && context instanceof CashewActivity) {
                TabPagerAdapter pagerAdapter = ((CashewActivity) context).getTabPagerAdapter();
                // findByTabId is used without a null check, so tabKey must name a tab that exists
                // in this adapter.
                TabStack tabStackItem = pagerAdapter.findByTabId(tabKey);
                tabStackItem.push(tabKey, url, 1);
            } else {
                openInModal(context, tabKey, url);
            }
        }
    }

    /**
     * Same placement as openInTab but pushes type code 0. Outside a CashewActivity it goes through
     * openInModal.
     */
    private static void openWebInTab(Context context, String tabKey, String url) {
        if (context != null && context instanceof CashewActivity) {
            TabPagerAdapter pagerAdapter = ((CashewActivity) context).getTabPagerAdapter();
            TabStack tabStackItem = pagerAdapter.findByTabId(tabKey);
            tabStackItem.push(tabKey, url, 0);
        } else {
            openInModal(context, tabKey, url);
        }
    }

    /** A modal has no tabs: the content opens in a modal of its own over it. */
    private static void openInModal(Context context, String tabKey, String url) {
        // Other contexts that are neither a CashewActivity nor a modal open nothing.
        if (context instanceof CashewModalActivity) {
            context.startActivity(new Intent(context, CashewModalActivity.class).putExtra("url", url).putExtra("tabKey", tabKey));
        }
    }

    /**
     * Requires Play services. Otherwise an error dialog is shown and nothing is pushed.
     */
    private static void openMapsInTab(Context context, String tabKey, String url) {
        // 0 means Google Play services are available
        if (com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == 0) {
            if (context != null && context instanceof CashewActivity) {
                TabPagerAdapter pagerAdapter = ((CashewActivity) context).getTabPagerAdapter();
                TabStack tabStackItem = pagerAdapter.findByTabId(tabKey);
                tabStackItem.push(tabKey, url, 2);
            } else {
                openInModal(context, tabKey, url);
            }
        } else {
            DialogHelper.showErrorDialog(context, R.string.error_google_maps_unsupported);
        }
    }

    /**
     * Always starts SlideShowActivity, passing the tab key and the URL under the "kwTabKey" and
     * "kwUri" extras.
     */
    private static void openSlideShow(Context context, String tabKey, String url) {
        AnalyticsTracker.sendEncodedScreen(tabKey, url);

        // Create an intent stating which Activity we want to display.
        Intent slideShowIntent = new Intent().setClass(context, SlideShowActivity.class);
        slideShowIntent.putExtra("kwTabKey", tabKey);
        slideShowIntent.putExtra("kwUri", url);
        context.startActivity(slideShowIntent);
    }

    private static void openTabBarItem(String tabKey, String url) {
        // The analytics path is the text after the last '-': "x-item-42" gives "42". With no '-',
        // lastIndexOf returns -1 and the whole URL is sent.
        AnalyticsTracker.sendScreenPath(tabKey, url.substring(url.lastIndexOf('-') + 1));

        PlayerController playerController = PlayerController.getInstance();
        // Analytics has already been sent at this point, even when no player instance exists and
        // nothing plays.
        if (playerController != null) {
            playerController.play(url);
        }
    }

    /**
     * Uses the last URL segment as the video id in a vnd.youtube: URI. If no app handles it, the
     * user is offered the store page for the YouTube app. If there is no store either, an error
     * dialog is shown.
     */
    private static void openYouTube(final Context context, String tabKey, String url) {
        AnalyticsTracker.sendScreenPath(tabKey, "youtube");
        String id = UrlUtils.getLastSegment(url);

        Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        if (context.getPackageManager().queryIntentActivities(youtubeIntent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
            final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=com.google.android.youtube"));
            if (context.getPackageManager().queryIntentActivities(marketIntent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
                DialogHelper.showErrorDialog(context, R.string.missing_app_youtube_no_market);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The dialog cannot be dismissed by tapping outside, so the user must answer yes
                // or no.
                builder.setMessage(R.string.missing_app_youtube_market).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(marketIntent);
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        } else {
            context.startActivity(youtubeIntent);
        }
    }

    /**
     * Shows a cached copy at once when there is one. When online, it also downloads, with a
     * progress dialog only on the first download. Offline with no cache gives an error.
     */
    private static void openPdf(final Context context, String tabKey, String url) {
        String pdfUrl;
        if (UrlUtils.isTtLink(url)) {
            AnalyticsTracker.sendEncodedScreen(tabKey, url);
            // For tt links the real PDF address is the decoded segment. Other URLs are used as
            // they are.
            pdfUrl = UrlUtils.getDecodedSegment(url);
        } else {
            AnalyticsTracker.sendScreenPath(tabKey, "pdf");
            pdfUrl = url;
        }

        // The checks look at the raw url, not pdfUrl. An empty value or a trailing "/" is treated
        // as a missing file.
        if (url == null || url.equals("") || url.endsWith("/")) {
            DialogHelper.showErrorDialog(context, R.string.file_not_found);
        } else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            DialogHelper.showErrorDialog(context, R.string.sdcard_required);
        } else {
            // Attempt to retrieve the file from the cache
            String appKey = AppGlobals.appConfig.getAppKey();
            String contentKey = CacheManager.getPdfPath(appKey, pdfUrl);
            // Creates the parent folders before anything is written to the cache path.
            CacheManager.getFile(contentKey).getParentFile().mkdirs();
            File pdfFile = CacheManager.getFile(contentKey);
            boolean hasCache = pdfFile.exists();
            // The cached file opens first, and the download below still runs so the cached copy
            // gets refreshed.
            if (hasCache) {
                openPdfFile(context, pdfFile);
            }
            if (DataManager.isNetworkAvailable(context)) {
                DownloadRequest request = new DownloadRequest();
                request.context = context;
                request.dialog = null;
                request.key = pdfUrl;
                // updating tells the download that a cached copy already exists and has been
                // shown.
                request.updating = hasCache;

                final DownloadTask downloadTask = new DownloadTask();
                if (!hasCache) {
                    ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setTitle(R.string.downloading_title);
                    progressDialog.setMessage(context.getString(R.string.downloading_message));
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog interrupts the running download task.
                            downloadTask.cancel(true);
                        }
                    });
                    progressDialog.setIndeterminate(true);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    request.dialog = progressDialog;
                    progressDialog.show();
                }

                AppUtils.executeTask(downloadTask, new DownloadRequest[] { request });

            } else if (!hasCache) {
                DialogHelper.showErrorDialog(context, R.string.error_no_connection);
            }
        }
    }

    /**
     * Opens the file as application/pdf in a viewer app. If none is installed, the user is offered
     * a reader's store page, or shown an error when there is no store.
     */
    public static void openPdfFile(final Context context, File pdfFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
            final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=com.adobe.reader"));
            if (context.getPackageManager().queryIntentActivities(marketIntent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
                DialogHelper.showErrorDialog(context, R.string.missing_app_pdf_no_market);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.missing_app_pdf_market).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(marketIntent);
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        } else {
            context.startActivity(intent);
        }
    }

    private static void openContest(Context context, String tabKey, String url) {
        AnalyticsTracker.sendScreenPath(tabKey, "contest");

        // The contest path is set from the link id before the camera output file is requested.
        String id = UrlUtils.getLinkId(url);
        ContestFiles.setPath(id);
        // The last path segment picks the source: "camera" captures a new photo into the contest
        // file, and anything else picks an existing image from the gallery.
        String mediaType = url.substring(url.lastIndexOf("/") + 1);
        if (mediaType.equals("camera")) {
            Intent contestIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            contestIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(ContestFiles.contestFile()));
            // Request codes 31 (camera) and 32 (gallery) come back to the CashewActivity's result
            // handling. Other contexts start nothing.
            if (context instanceof CashewActivity) ((CashewActivity) context).startActivityForResult(contestIntent, 31);
        } else {
            Intent contestIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (context instanceof CashewActivity) ((CashewActivity) context).startActivityForResult(contestIntent, 32);
        }
    }

    /**
     * In a tab with an empty stack, the list is pushed with code 7 as the root entry. Otherwise it
     * opens over the tab in FormListActivity. Contexts that are not a CashewActivity open nothing.
     */
    private static void openFormList(Context context, String tabKey, String url) {
        if (context != null && context instanceof CashewActivity) {
            TabPagerAdapter pagerAdapter = ((CashewActivity) context).getTabPagerAdapter();
            TabStack tabStackItem = pagerAdapter.findByTabId(tabKey);

            if (tabStackItem.getEntryCount() == 0) {
                // Push the form list on the stack so user can hit back button
                tabStackItem.push(tabKey, url, 7);
            } else {
                // Push form list to new activity screen
                AnalyticsTracker.sendEncodedScreen(tabKey, url);
                // Create an intent stating which Activity we want to display.
                Intent formListIntent = new Intent().setClass(context, FormListActivity.class);
                formListIntent.putExtra("kwUrl", url);
                formListIntent.putExtra("kwTabKey", tabKey);
                context.startActivity(formListIntent);
            }
        }
    }

    /**
     * Same as openFormList but uses code 8 and FormMapListActivity.
     */
    private static void openFormMapList(Context context, String tabKey, String url) {
        if (context != null && context instanceof CashewActivity) {
            TabPagerAdapter pagerAdapter = ((CashewActivity) context).getTabPagerAdapter();
            TabStack tabStackItem = pagerAdapter.findByTabId(tabKey);

            if (tabStackItem.getEntryCount() == 0) {
                // Push the form list on the stack so user can hit back button
                tabStackItem.push(tabKey, url, 8);
            } else {
                // Push form list to new activity screen
                AnalyticsTracker.sendEncodedScreen(tabKey, url);
                // Create an intent stating which Activity we want to display.
                Intent formListIntent = new Intent().setClass(context, FormMapListActivity.class);
                formListIntent.putExtra("kwUrl", url);
                formListIntent.putExtra("kwTabKey", tabKey);
                context.startActivity(formListIntent);
            }
        }
    }

    /**
     * Starts FormActivity from any context, passing the URL and tab key under the "kwUrl" and
     * "kwTabKey" extras.
     */
    private static void openForm(Context context, String tabKey, String url) {
        AnalyticsTracker.sendEncodedScreen(tabKey, url);
        // Create an intent stating which Activity we want to display.
        Intent formIntent = new Intent().setClass(context, FormActivity.class);
        formIntent.putExtra("kwUrl", url);
        formIntent.putExtra("kwTabKey", tabKey);
        context.startActivity(formIntent);
    }
}
