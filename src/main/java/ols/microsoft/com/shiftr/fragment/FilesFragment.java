/*
 * Lists the current team's shared files and opens the one the user picks, or the one whose id came
 * in the activity intent. onDataReady shows the stored list if there is one and fetches it
 * otherwise. Both paths go through showFiles and then openPendingFile. Opening a file chooses
 * between the in-app viewer, an external app, a download prompt and the web viewer. Downloads go
 * through dataService with downloadListener, which drives the progress dialog and shares
 * downloadCancelled with the dialog's cancel button. A storage permission grant retries the
 * download of selectedFile, and SharedFilesUpdated events reload the stored list.
 */
package ols.microsoft.com.shiftr.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import microsoft.com.shiftr.model.SharedFile;
import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;
import ols.microsoft.com.shiftr.adapter.FileListAdapter;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.event.ErrorEvent;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.ratings.FileUtils;
import ols.microsoft.com.shiftr.view.DividerItemDecoration;
import ols.microsoft.com.shiftr.view.EmptyStateView;

import org.greenrobot.eventbus.ThreadMode;

public class FilesFragment extends ProgressFragment {
    /**
     * Passed to DateHelper.requestPermissions with request code 130, which
     * onRequestPermissionsResult matches before it retries the download.
     */
    public static final List<String> storagePermissions = new ArrayList<>(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE));

    /**
     * Max is 100, so onProgress turns a fraction into a percent; for example, 0.37 becomes 37.
     */
    private ProgressDialog progressDialog;
    private int progressPercent;
    /**
     * Team id taken in onDataReady. getFileLocation puts it in the download folder path, so each
     * team's files sit in their own folder.
     */
    private String accountId;
    /**
     * Remembered so a download can be retried after a permission grant, and so a failed conversion
     * can fall back to the web viewer.
     */
    private SharedFile selectedFile;
    /**
     * Id, from the activity intent, of a file to open once a list is shown. It is set to "" once
     * the file has been opened or is missing from a fresh fetch.
     */
    private String pendingFileId;
    /**
     * Handed over through onTaskCreated so the cancel button can interrupt the running download.
     */
    private AsyncTask<Void, Double, Integer> downloadTask;
    /**
     * Set by the cancel button and cleared in onStart. While it is true, the progress, result and
     * error callbacks drop what they receive.
     */
    private boolean downloadCancelled;

    private RecyclerView recyclerView;
    private FileListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private EmptyStateView emptyView;
    private Parcelable listState;
    private DividerItemDecoration divider;

    public static ProgressFragment newInstance() {
        return attachArguments(new FilesFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_files_list, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.files_list_swipe_refresh);
        emptyView = (EmptyStateView) view.findViewById(R.id.files_list_empty_view);

        if (recyclerView == null) {
            recyclerView = (RecyclerView) view.findViewById(R.id.files_recycler_view);

            layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
        }

        divider = new DividerItemDecoration(getContext(), R.drawable.list_divider);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the dialog closes only through its cancel button or when the download
        // finishes or fails.
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadCancelled = true;
                if (downloadTask != null) {
                    // The flag is set before the task is cancelled, so callbacks that still arrive
                    // afterwards are ignored.
                    downloadTask.cancel(true);
                }
                dialog.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDataReady() {
        super.onDataReady();

        // getCurrentTeam() is used without a null check, so a team must be set by the time data is
        // ready.
        accountId = dataService.getCurrentTeam().getId();

        // Load stored data if it exists. Otherwise fetch data from services.
        if (!dataService.hasStoredSharedFiles()) {
            fetchFiles();
        } else {
            loadStoredFiles();
        }

        Intent intent = getActivity().getIntent();
        pendingFileId = intent.getStringExtra("fileIdKey");
        // Removing the extra keeps a later onDataReady on the same activity from opening the file
        // again.
        intent.removeExtra("fileIdKey");
    }

    private void fetchFiles() {
        setRefreshing(true);
        dataService.fetchSharedFiles(new Callbacks.ItemsCallback() {
            @Override
            public void onItemsLoaded(List<SharedFile> files) {
                showFiles(files);
                // The fetched list is final, so an id missing from it is dropped.
                if (!TextUtils.isEmpty(pendingFileId) && SharedFile.findById(files, pendingFileId) == null) {
                    pendingFileId = "";
                }
                // Clearing the id first matters because openPendingFile fetches again when the id
                // is not found. For an id missing from both lists, the stored load fetches once,
                // the fetch clears the id, and openPendingFile then does nothing.
                openPendingFile(files);
                setRefreshing(false);
            }

            @Override
            public void onLoadFailed() {
                setRefreshing(false);
                // On failure the shown list is left as it is, and the empty view appears only if
                // no files are shown.
                updateEmptyState();
            }
        });
    }

    private void loadStoredFiles() {
        setRefreshing(true);
        dataService.getStoredSharedFiles(new Callbacks.ItemsCallback() {
            @Override
            public void onItemsLoaded(List<SharedFile> files) {
                showFiles(files);
                openPendingFile(files);
                setRefreshing(false);

                if (listState != null) {
                    layoutManager.onRestoreInstanceState(listState);
                    // Cleared after one use, so later reloads, such as those from
                    // SharedFilesUpdated, keep the user's current scroll position.
                    listState = null;
                }
            }

            @Override
            public void onLoadFailed() {
                setRefreshing(false);
                updateEmptyState();
            }
        });
    }

    private void showFiles(List<SharedFile> files) {
        // The adapter is created lazily on the first list, using the views and divider made in
        // onCreateView.
        setupAdapter();
        adapter.setFiles(files);
        updateEmptyState();
    }

    private void openPendingFile(List<SharedFile> files) {
        Context context = getContext();
        // Nothing happens without a live context and a pending id.
        if (DateHelper.isContextAlive(context) && !TextUtils.isEmpty(pendingFileId)) {
            SharedFile file = SharedFile.findById(files, pendingFileId);
            if (file != null) {
                // The id is cleared before opening, so a later list update does not open the file
                // a second time.
                pendingFileId = "";
                selectFile(file);
            } else {
                // If the stored list lacks the id, a fetch from the service is tried, and
                // fetchFiles drops the id if that list lacks it too.
                fetchFiles();
            }
        }
    }

    private void setupAdapter() {
        // Guarded so the listeners and the divider are attached only once, however many lists
        // arrive.
        if (adapter == null) {
            adapter = new FileListAdapter(getContext(), new ArrayList<SharedFile>());

            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(divider);

            setupItemClick();
            setupRefresh();
        }
    }

    private void setupRefresh() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isAdded() && DateHelper.isContextAlive(getContext())) {
                    dataService.fetchSharedFiles(new Callbacks.ItemsCallback() {
                        @Override
                        public void onItemsLoaded(List<SharedFile> items) {
                            // A null list is handled as a load failure, which leaves the shown
                            // files unchanged.
                            if (items == null) {
                                onLoadFailed();
                            } else {
                                adapter.setFiles(items);

                                if (listState != null) {
                                    layoutManager.onRestoreInstanceState(listState);
                                    listState = null;
                                }
                            }

                            refreshLayout.setRefreshing(false);
                            updateEmptyState();
                        }

                        @Override
                        public void onLoadFailed() {
                            refreshLayout.setRefreshing(false);
                            updateEmptyState();
                        }
                    });
                }
                // Logged on every swipe, even when the fragment is detached and no fetch runs.
                Analytics.getInstance().logEvent("ForceRefreshed");
            }
        });
    }

    private void setupItemClick() {
        adapter.setClickListener(new FileListAdapter.FileClickListener() {
            @Override
            public void onFileClicked(SharedFile file) {
                selectFile(file);
            }
        });
    }

    public void selectFile(SharedFile file) {
        if (file != null) {
            // The file is marked as no longer new before it is opened.
            dataService.setFileIsNew(file.getId(), false);
            selectedFile = file;
            openFile(file);
        }
    }

    public void openFile(SharedFile file) {
        if (file != null) {
            Bundle args = new Bundle();
            args.putString("fileIdKey", file.getId());
            args.putString("fileNameKey", file.getName());
            args.putString("fileLocationKey", getFileLocation(file));

            // In-app viewing is tried first. A file that needs an external app is downloaded only
            // when some installed app can view its MIME type; otherwise the user is asked. A file
            // that fits neither goes straight to onFileDownloaded with no path, and both checks
            // fail again there, so it ends in the web viewer.
            if (isInAppViewable(file)) {
                // Download and show in app
                downloadFile(file);
            } else if (canOpenInExternalApp(file)) {
                if (isAppAvailable(file)) {
                    // Download and open in an external app
                    downloadFile(file);
                } else {
                    // Prompt download
                    promptDownload(file);
                }
            } else {
                // If it can't be opened in an app or in app
                onFileDownloaded(file, null);
            }
        }
    }

    private void onFileDownloaded(SharedFile file, File path) {
        Analytics.getInstance().logEventWithProperty("ContentOpened", "FileOpenResult", "Success");

        // The external-app check runs before the in-app one, so a file that passes both is handed
        // to an external app.
        if (canOpenInExternalApp(file)) {
            openWithExternalApp(path, file);
        } else if (isInAppViewable(file)) {
            openInAppViewer(path, file);
        } else {
            startInAppWebViewer(file);
        }
    }

    private void openWithExternalApp(File path, SharedFile file) {
        Context context = getContext();
        if (!DateHelper.isContextAlive(context) || path == null || file == null) {
            // invalid context or missing file
            return;
        }

        if (!canOpenInExternalApp(file)) {
            Logger.log("Unsupported file type found during external viewing", 1);
            return;
        }

        final String mimeType = FileUtils.getMimeType(file.getFileType());
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, getString(R.string.fileProviderAuthority), path);
                intent.setDataAndType(uri, mimeType);
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else {
                uri = Uri.fromFile(path);
            }

            intent.setDataAndType(uri, mimeType);
            startActivity(intent);
        } catch (Exception e) {
            org.greenrobot.eventbus.EventBus.getDefault()
                    .post(new ErrorEvent.GenericError(R.string.in_app_browser_page_load_error));
            Logger.logException(e, 1);
        }
    }

    public void startInAppWebViewer(SharedFile file) {
        if (file == null) {
            Logger.log("sharedFile cannot be null in startInAppWebViewer", 1);
        } else {
            Bundle args = new Bundle();

            // Without a web URL there is nothing to show, so an error event is posted instead.
            if (TextUtils.isEmpty(file.getWebUrl())) {
                Logger.log("Missing web url", 1);
                org.greenrobot.eventbus.EventBus.getDefault()
                        .post(new ErrorEvent.GenericError(R.string.file_open_error));
            } else {
                args.putString("fileNameKey", file.getName());
                args.putString("fileUrlKey", file.getWebUrl());
                startActivity(SingleFragmentActivity.createFileIntent(getContext(), 27, args));
            }
        }
    }

    private void openInAppViewer(File path, SharedFile file) {
        if (file == null) {
            Logger.log("sharedFile cannot be null in startInAppFileViewer", 1);
        } else {
            Intent intent = null;
            Bundle args = new Bundle();
            args.putString("fileIdKey", file.getId());
            args.putString("fileNameKey", file.getName());

            // An image gets its file path as the intent id, while a PDF or convertible file gets
            // it in the bundle under fileLocationKey. Both read path, so path must be non-null for
            // these types.
            if (file.isImage()) {
                intent = SingleFragmentActivity.createIntentWithId(getContext(), 18, path.getAbsolutePath());
            } else if (file.isPdf() || file.isConvertibleToPdf()) {
                // pdf file handling
                args.putString("fileLocationKey", path.getAbsolutePath());
                intent = SingleFragmentActivity.createFileIntent(getContext(), 28, args);
            } else {
                Logger.log("Unknown file type found in startInAppFileViewer", 1);
            }

            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * Reached when a file needs an external app but none is installed. Yes downloads it anyway and
     * No does nothing.
     */
    private void promptDownload(final SharedFile sharedFile) {
        Context context = getContext();
        if (!DateHelper.isContextAlive(context)) {
            return; // invalid context
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        downloadFile(sharedFile);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        new android.support.v7.app.AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.file_no_apps_download_option))
                .setPositiveButton(getString(R.string.yes), listener)
                .setNegativeButton(getString(R.string.no), listener)
                .show();
    }

    private boolean isAppAvailable(SharedFile file) {
        boolean appAvailable = false;
        if (canOpenInExternalApp(file)) {
            String mimeType = FileUtils.getMimeType(file.getFileType());
            PackageManager packageManager = getContext().getPackageManager();
            // The test intent carries only a MIME type and no data, so any activity that views
            // that type counts.
            Intent testIntent = new Intent(Intent.ACTION_VIEW, null);
            testIntent.setType(mimeType);
            testIntent.setDataAndType(null, mimeType);

            List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.GET_RESOLVED_FILTER);
            appAvailable = (list != null && list.size() > 0);
        } else {
            Logger.log("Unsupported file type found in app availability test", 1);
        }
        return appAvailable;
    }

    private boolean canOpenInExternalApp(SharedFile file) {
        Context context = getContext();
        boolean allowPdfInApp = DateHelper.isContextAlive(context) && getResources().getBoolean(R.bool.allow_in_app_pdf_viewer);

        // A file goes to an external app only if it is not a URL, image or web-only file, and it
        // is a video or audio file or, while the in-app PDF viewer is off, a PDF or a file not
        // convertible to PDF. For example, a PDF goes to an external app with the flag off and to
        // the in-app viewer with it on.
        return file != null && !file.isUrl() &&
                !file.isImage() && !file.isWebOnly() &&
                (
                        file.isVideo() || file.isAudio() ||
                                (!allowPdfInApp && (file.isPdf() || !file.isConvertibleToPdf()))
                );
    }

    private void downloadFile(SharedFile file) {
        Context context = getContext();
        // A true result from requestPermissions stops here. Once all permissions are granted,
        // onRequestPermissionsResult calls this again for selectedFile.
        if (!DateHelper.isContextAlive(context) || DateHelper.requestPermissions(this, storagePermissions, 130)) {
            return; // invalid context or no permission
        }
        dataService.downloadSharedFile(file, downloadListener);
    }

    private boolean isInAppViewable(SharedFile file) {
        Context context = getContext();
        // Images are always viewable in app. PDFs and convertible files are viewable in app only
        // when the context is alive and the resource flag is on.
        boolean allowPdfInApp = DateHelper.isContextAlive(context) && getResources().getBoolean(R.bool.allow_in_app_pdf_viewer);
        return file != null && (
                file.isImage() ||
                        (allowPdfInApp && (file.isPdf() || file.isConvertibleToPdf())));
    }

    private String downloadPath(String accountId) {
        // Built from a string resource filled with the external storage directory, the short app
        // name and the account id.
        return getString(R.string.file_download_directory, Environment.getExternalStorageDirectory(), getString(R.string.app_name_short), accountId);
    }

    private String getFileLocation(SharedFile file) {
        if (file == null) {
            Logger.log("null shared file found in getFileLocation", 1);
            return null;
        }
        // Returns null for a null file. The name part comes from getDisplayFileName, so it matches
        // how convertible files are stored.
        return downloadPath(accountId) + File.separator + getDisplayFileName(file);
    }

    private String getDisplayFileName(SharedFile file) {
        // Convertible files are stored as DateHelper.removeExtension(name) with .pdf added. Other
        // files keep their name as it is.
        return file.isConvertibleToPdf() ? DateHelper.removeExtension(file.getName()) + ".pdf" : file.getName();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = layoutManager.onSaveInstanceState();

        outState.putParcelable("listStateKey", listState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("listStateKey");
        }
    }

    @Override
    protected boolean usesEventBus() {
        return true;
    }

    @Override
    protected boolean requiresTeamData() {
        return true;
    }

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }

    private void updateEmptyState() {
        // Posted to the UI thread so load callbacks can call it. It rechecks the context because
        // the view may be gone by the time it runs.
        DateHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!DateHelper.isContextAlive(getContext())) {
                    return; // context is no longer valid
                }

                // A missing adapter counts as empty, which covers a first load that failed before
                // any list was shown.
                if (adapter == null || adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void setRefreshing(final boolean refreshing) {
        DateHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(refreshing);
            }
        });
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.SharedFilesUpdated event) {
        // Rereads the stored list, so a file id that is still pending is looked up again in the
        // updated list.
        loadStoredFiles();
    }

    private Callbacks.DownloadCallback downloadListener = new Callbacks.DownloadCallback() {
        @Override
        public void onStart() {
            // Progress resets and the cancel flag clears at the start of each download, so an
            // earlier cancel does not drop this one.
            progressDialog.show();
            progressDialog.setProgress(0);
            downloadCancelled = false;
        }

        @Override
        public boolean isCancelled() {
            return downloadCancelled;
        }

        @Override
        public void onTaskCreated(AsyncTask task) {
            downloadTask = task;
        }

        @Override
        public void onDownloaded(SharedFile file, File path) {
            Context context = getContext();
            // Results are dropped for a dead context or a cancelled download; in the cancel case
            // the button has already closed the dialog.
            if (!DateHelper.isContextAlive(context) || isCancelled()) {
                return; // context is no longer valid or download was cancelled. discard results
            }

            progressDialog.dismiss();
            onFileDownloaded(file, path);
        }

        @Override
        public void onProgress(double progress) {
            Context context = getContext();
            if (!DateHelper.isContextAlive(context) || isCancelled()) {
                return; // context is no longer valid or download was cancelled. discard results
            }

            // The cast truncates, so a progress of 0.999 shows as 99.
            progressPercent = (int) (progress * 100);
            progressDialog.setProgress(progressPercent);
        }

        @Override
        public void onError(NetworkError error) {
            Context context = getContext();
            if (!DateHelper.isContextAlive(context) || isCancelled()) {
                return; // context is no longer valid or download was cancelled. discard results
            }

            progressDialog.dismiss();
            // Only a failed conversion falls back to the web viewer for selectedFile. Any other
            // error just closes the dialog.
            if (error != null && error.containsErrorCode("FileConversionFailed")) {
                startInAppWebViewer(selectedFile);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The retry needs every permission granted, the matching request code and a current team.
        if (DateHelper.allGranted(grantResults) && requestCode == 130 && dataService.getCurrentTeam() != null) {
            downloadFile(selectedFile); // permissions granted. download file again
        }
    }
}
