/*
 * Runs video capture handling as a started Android service. Static factories build intents whose
 * action picks a branch in onStartCommand, and each branch hands the work to a helper: material
 * goes to a VideoGenerator, uploads go to a VideoUploader, and captured screenshots go to a
 * CapturedFileManager. Materials still waiting for a generated video or a crash id are kept in
 * mProcessingVideoCache by id. Once ready they move to the uploader, which is flushed after
 * generation, on crash id updates, at initialization and when connectivity returns. onCreate must
 * obtain a SolidClient; without one the service stops itself and ignores every later command.
 */
package io.peltadex.crash.video;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

import io.peltadex.crash.SolidClient;
import io.peltadex.crash.SolidConstants;
import io.peltadex.crash.environments.ConnectivityChangeNotifier;
import io.peltadex.crash.exceptions.SolidRuntimeException;
import io.peltadex.crash.utils.DebugUtils;
import io.peltadex.crash.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SolidVideoService extends Service
        implements VideoGenerator.OnVideoGeneratedListener,
        VideoUploader.OnVideoUploadedListener,
        ConnectivityChangeNotifier.SimpleObserver {
    private static final String TAG = SolidVideoService.class.getSimpleName();
    private static final boolean VERBOSE = true;
    private static final DebugUtils.DebugLogger sLogger = new DebugUtils.DebugLogger(TAG, VERBOSE);

    /**
     * The caches carried by this action are re-checked for readiness. Ready ones are uploaded, and
     * the rest replace a tracked entry with the same id.
     */
    private static final String ACTION_CRASH_ID_UPDATE = "io.peltadex.crash.action_update_crash_id";

    private static final String ACTION_CREATE_VIDEO = "io.peltadex.crash.action_create_video";
    private static final String ACTION_UPLOAD_VIDEO = "io.peltadex.crash.action_upload_video";

    private static final String ACTION_INITIALIZE = "io.peltadex.crash.action_initialize";

    private static final String ACTION_ENABLE_VIDEO_GENERATE = "io.peltadex.crash.action_enable_video_generate";
    private static final String ACTION_DISABLE_VIDEO_GENERATE = "io.peltadex.crash.action_disable_video_generate";

    private static final String ACTION_PUSH_CAPTURED_FILE = "io.peltadex.crash.action_push_captured_file";

    /**
     * These are the extra keys. Materials, lists and files travel as Serializable extras, so the
     * casts in onStartCommand depend on each action using the key paired with it here.
     */
    private static final String PARAM_VIDEO_MATERIAL = "material";
    private static final String PARAM_VIDEO_MATERIALS = "materials";
    private static final String PARAM_CAPTURED_FILE = "captured_file";

    private SolidClient mClient;


    private VideoGenerator mGenerator;
    private VideoUploader mUploader;
    private CapturedFileManager mFileManager;

    /**
     * Starts generation for one material. The service first stages captured frames in that
     * material's storage directory.
     */
    public static Intent createVideoGenerateIntent(Context context, VideoMaterialCache material) {
        Intent intent = new Intent(context, SolidVideoService.class);
        intent.setAction(ACTION_CREATE_VIDEO);
        intent.putExtra(PARAM_VIDEO_MATERIAL, material);
        return intent;
    }

    /**
     * Expired material is cleared on the caller's side, before the intent is built and before the
     * service receives anything.
     */
    public static Intent createVideoUploadIntent(Context context) {
        io.peltadex.crash.entities.VideoMaterial.clearExpired(context);
        Intent intent = new Intent(context, SolidVideoService.class);
        intent.setAction(ACTION_UPLOAD_VIDEO);
        return intent;
    }

    /**
     * Restores previously saved caches. Ready ones are queued for upload, and the others are
     * tracked until their video is generated.
     */
    public static Intent createInitializeIntent(Context context, ArrayList<VideoMaterialCache> materials) {
        Intent intent = new Intent(context, SolidVideoService.class);
        intent.setAction(ACTION_INITIALIZE);
        intent.putExtra(PARAM_VIDEO_MATERIALS, materials);
        return intent;
    }

    /**
     * Delivers refreshed caches, so entries that were waiting for a crash id can become
     * uploadable.
     */
    public static Intent createVideoCacheUpdateIntent(Context context, ArrayList<VideoMaterialCache> materials) {
        Intent intent = new Intent(context, SolidVideoService.class);
        intent.setAction(ACTION_CRASH_ID_UPDATE);
        intent.putExtra(PARAM_VIDEO_MATERIALS, materials);
        return intent;
    }

    public static Intent createEnableVideoGenerateIntent(Context context) {
        Intent intent = new Intent(context, SolidVideoService.class);
        intent.setAction(ACTION_ENABLE_VIDEO_GENERATE);
        return intent;
    }

    public static Intent createDisableVideoGenerateIntent(Context context) {
        Intent intent = new Intent(context, SolidVideoService.class);
        intent.setAction(ACTION_DISABLE_VIDEO_GENERATE);
        return intent;
    }

    /**
     * File is Serializable, so the captured file travels as a serializable extra.
     */
    public static Intent createPushCapturedFileIntent(Context context, File file) {
        Intent intent = new Intent(context, SolidVideoService.class);
        intent.setAction(ACTION_PUSH_CAPTURED_FILE);
        intent.putExtra(PARAM_CAPTURED_FILE, file);
        return intent;
    }

    /**
     * Maps material id to the newest cache still waiting for its video or crash id.
     * pushToVideoUploader removes an entry when it hands the material to the uploader.
     */
    private Map<Long, VideoMaterialCache> mProcessingVideoCache = new HashMap<>();

    private ConnectivityChangeNotifier mConnectivityNotifier;

    @Override
    public void onCreate() {
        super.onCreate();

        // The null check that follows handles the case where getInstance returns no client.
        if (mClient == null) {
            mClient = SolidClient.getInstance();
        }

        // Stopping here leaves the generator, uploader and notifier unset. That is why
        // onStartCommand tests mClient, and onDestroy tests the generator and notifier, before
        // using them.
        if (mClient == null) {
            stopSelf();
            sLogger.d("VideoService stopped");
            return;
        }

        mGenerator = new VideoGenerator(mClient, this);
        // The generator is started once per service instance and stopped in onDestroy.
        mGenerator.start();

        mUploader = new VideoUploader(mClient, this);

        mFileManager = CapturedFileManager.getInstance(mClient);

        mConnectivityNotifier = ConnectivityChangeNotifier.getInstance(this);
        // Connectivity callbacks on this service trigger uploader flushes. The observer is removed
        // again in onDestroy.
        mConnectivityNotifier.addSimpleObserver(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so any bind attempt fails and callers must use startService.
        throw new SolidRuntimeException("Solid video pusher should be started with 'startService'");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without a client onCreate built nothing to hand the intent to.
        if (mClient == null) {
            return START_NOT_STICKY;
        }
        // A START_STICKY restart can deliver a null intent, and such an intent carries no action
        // to handle.
        if (intent != null) {
            String action = intent.getAction();

            sLogger.d("action: " + action);

            if (ACTION_CREATE_VIDEO.equals(action)) {
                VideoMaterialCache materialCache = (VideoMaterialCache)
                        intent.getSerializableExtra(PARAM_VIDEO_MATERIAL);
                if (materialCache != null) {
                    // Only materials whose frames were staged are tracked and queued. A false
                    // result means the GIF already exists, or staging failed and the directory was
                    // deleted.
                    boolean success = prepareVideoGeneration(materialCache);
                    if (success) {
                        mProcessingVideoCache.put(materialCache.getId(), materialCache);
                        mGenerator.pushVideoMaterial(materialCache);
                    }
                }
            } else if (ACTION_UPLOAD_VIDEO.equals(action)) {
                // This calls flushVideos directly, so it skips the connectivity and Wi-Fi-only
                // check in flushVideoUploader.
                mUploader.flushVideos();
            } else if (ACTION_INITIALIZE.equals(action)) {
                sLogger.d("initialize video service");

                @SuppressWarnings("unchecked")
                ArrayList<VideoMaterialCache> caches = (ArrayList<VideoMaterialCache>)
                        intent.getSerializableExtra(PARAM_VIDEO_MATERIALS);
                initialize(caches);
            } else if (ACTION_DISABLE_VIDEO_GENERATE.equals(action)) {
                mGenerator.setDisable();
            } else if (ACTION_ENABLE_VIDEO_GENERATE.equals(action)) {
                mGenerator.setEnable();
            } else if (ACTION_PUSH_CAPTURED_FILE.equals(action)) {
                File capturedFile = (File) intent.getSerializableExtra(PARAM_CAPTURED_FILE);
                // The captured file is only buffered here; the next video creation collects it
                // from the file manager.
                mFileManager.pushCapturedFile(capturedFile);
            } else if (ACTION_CRASH_ID_UPDATE.equals(action)) {
                @SuppressWarnings("unchecked")
                ArrayList<VideoMaterialCache> caches = (ArrayList<VideoMaterialCache>)
                        intent.getSerializableExtra(PARAM_VIDEO_MATERIALS);

                // Each cache is flushed right after it is queued, so ready caches are uploaded one
                // by one rather than in a batch.
                for (VideoMaterialCache cache : caches) {
                    if (cache.isReadyToUpload(mClient.getApplication())) {
                        sLogger.d("cache is ready to upload");
                        pushToVideoUploader(cache);
                        flushVideoUploader();
                    } else {
                        sLogger.d("cache is not ready to upload");
                        // A cache that is not ready replaces the stored copy only when its id is
                        // already tracked. onVideoGenerated then checks the newer copy, for
                        // example one that now carries a crash id. Untracked ids are ignored.
                        VideoMaterialCache prev = mProcessingVideoCache.get(cache.getId());
                        if (prev != null) {
                            mProcessingVideoCache.put(cache.getId(), cache);
                        }
                    }
                }
            }
        }
        // START_STICKY asks Android to recreate the service after it is killed, which is the case
        // the null-intent guard above covers.
        return START_STICKY;
    }

    /**
     * Sorts restored caches: ready ones go to the uploader, and not-ready ones are kept in the
     * tracking map. A single flush at the end is subject to connectivity.
     */
    private void initialize(ArrayList<VideoMaterialCache> caches) {
        for (VideoMaterialCache cache : caches) {
            if (cache.isReadyToUpload(mClient.getApplication())) {
                pushToVideoUploader(cache);
            } else {

                // 비디오 파일이 없는 경우 업로드 대기열에 추가함
                if (!io.peltadex.crash.entities.VideoMaterial.hasVideoFile(mClient.getApplication(), cache.getId())) {
                    pushToVideoUploader(cache);
                }

                // This runs after the push above, which removed the id from the map. A material
                // without a video file therefore ends up both queued for upload and tracked again.
                mProcessingVideoCache.put(cache.getId(), cache);
            }
        }

        flushVideoUploader();
    }

    /**
     * Stages frames for one material in its storage directory and reports whether generation
     * should proceed. Staging uses the buffered captures, or a placeholder image when there are
     * none.
     */
    private boolean prepareVideoGeneration(VideoMaterialCache materialCache) {
        try {
            File dir = io.peltadex.crash.entities.VideoMaterial
                    .getExternalStorage(this, materialCache.getId());
            File videoFile = new File(dir, SolidConstants.VIDEO_MATERIAL_VIDEO_FILENAME_GIF);

            // An existing GIF means this material was already generated, so returning false keeps
            // it from being tracked and queued a second time.
            if (videoFile.exists()) {
                return false;
            }

            List<File> capturedFiles = new ArrayList<>();
            List<File> files = new ArrayList<>();
            // When the file manager returns null or an empty list, the bundled no_video.png asset
            // is copied into a temp file and used as the only frame.
            List<File> poppedFiles = mFileManager.popAll();

            if (poppedFiles != null && poppedFiles.size() != 0) {
                // captured files
                files.addAll(poppedFiles);
            } else {
                // no captured screen capture exists
                // default file 을 files 에 추가한다
                AssetManager assetManager = getAssets();
                InputStream in = assetManager.open("no_video.png");

                File tempFile = File.createTempFile("video_temp", ".png", dir);
                FileOutputStream stream = new FileOutputStream(tempFile);

                // The asset is copied in 1024-byte chunks until read returns -1 at the end of the
                // stream.
                byte[] buffer = new byte[1024];
                int read;

                while ((read = in.read(buffer))!=-1){
                    stream.write(buffer, 0, read);
                }
                in.close();
                stream.close();

                files.add(tempFile);
            }

            for (File file : files) {
                // Files that no longer exist are logged and skipped instead of failing the whole
                // material.
                if (!file.exists()) {
                    sLogger.d("file : " + file.getName() + " pushed but not exists");
                    continue;
                }

                // Each file keeps its name and is moved into the material directory, which is
                // where the generator finds it.
                File newFile = new File(dir, file.getName());
                FileUtils.move(file, newFile);
                capturedFiles.add(newFile);
            }

            // If every listed file was missing, nothing was staged, so this fails into the catch
            // below.
            if (capturedFiles.size() == 0) {
                throw new IOException("No captured file exists");
            }

        } catch (Throwable t) {
            // Any failure, including the IOException above, deletes the material's storage
            // directory and returns false, so nothing is tracked or queued.
            t.printStackTrace();
            io.peltadex.crash.entities.VideoMaterial.deleteExternalStorage(this, materialCache.getId());
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGenerator != null) {
            // The generator started in onCreate is stopped here. The null checks cover the early
            // stopSelf path, where it was never created.
            mGenerator.stop();
        }
        if (mConnectivityNotifier != null) {
            mConnectivityNotifier.removeSimpleObserver(this);
        }
    }

    @Override
    public void onVideoGenerated(VideoMaterialCache materialCache, File file) {
        // The tracked copy is read instead of the argument, because a crash id update may have
        // replaced it with a copy that carries the crash id.
        VideoMaterialCache cache = mProcessingVideoCache.get(materialCache.getId());
        // The id is gone once the material was queued for upload by another path.
        if (cache != null && cache.isReadyToUpload(mClient.getApplication())) {
            pushToVideoUploader(cache);
            flushVideoUploader();
        }
    }

    /**
     * The uploader has already deleted the material directory and cleared its own entry before
     * calling this.
     */
    @Override
    public void onVideoUploaded(VideoMaterialCache cache) {
        // Do nothing
    }

    @Override
    public void onInternetConnected(boolean isWifi) {
        // Reconnecting retries every queued upload, subject to the Wi-Fi-only setting.
        flushVideoUploader();
    }

    @Override
    public void onInternetConnectTypeChanged(boolean isWifi) {
        flushVideoUploader();
    }

    /**
     * Nothing is cancelled here. Queued items stay in the uploader until the next flush.
     */
    @Override
    public void onInternetDisconnected() {

    }

    /**
     * Removing the id before queuing means the material is no longer tracked as waiting once it is
     * in the upload queue.
     */
    private void pushToVideoUploader(VideoMaterialCache materialCache) {
        mProcessingVideoCache.remove(materialCache.getId());
        mUploader.push(materialCache);
    }

    private void flushVideoUploader() {
        // By Java operator precedence this reads as (not Wi-Fi-only and connected) or Wi-Fi
        // connected. With uploadVideoOnlyWifi true and only mobile data, both sides are false and
        // nothing is flushed. Wi-Fi flushes in every case.
        if (!mClient.getConfiguration().uploadVideoOnlyWifi &&
                mConnectivityNotifier.isConnected() ||
                mConnectivityNotifier.isWifiConnected()) {
            mUploader.flushVideos();
        }
    }

}
