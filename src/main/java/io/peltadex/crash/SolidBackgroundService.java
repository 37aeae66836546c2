/*
 * Collects crash reports, HTTP packets and screen captures, turns captures into video materials,
 * and queues everything as tracking records for upload. The static remote helpers each start the
 * service with one action, and onStartCommand dispatches it to a handler; an intent without an
 * action flushes pending data instead. Records enter through TrackingInfo.push with type 0 for
 * crashes, 1 for video materials and 2 for HTTP packets, and mInfoSender.flush sends them. When
 * the sender reports accepted crashes, the matching video materials receive the server crash id
 * and are queued once ready. Connectivity changes trigger another flush.
 */
package io.peltadex.crash;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.peltadex.crash.entities.CrashReport;
import io.peltadex.crash.entities.HttpPacket;
import io.peltadex.crash.entities.sugar.TrackingInfo;
import io.peltadex.crash.entities.sugar.VideoMaterial;
import io.peltadex.crash.environments.ConnectivityChangeNotifier;
import io.peltadex.crash.exceptions.SolidRuntimeException;
import io.peltadex.crash.network.TrackingInfoSender;
import io.peltadex.crash.utils.DebugUtils;
import io.peltadex.crash.utils.FileUtils;
import io.peltadex.crash.video.CapturedFileManager;
import io.peltadex.crash.video.VideoGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolidBackgroundService extends Service implements VideoGenerator.OnVideoGeneratedListener
        , ConnectivityChangeNotifier.SimpleObserver
        , TrackingInfoSender.OnCrashSentListener {

    private final static String TAG = SolidBackgroundService.class.getSimpleName();
    private final static boolean VERBOSE = true;

    private final static DebugUtils.DebugLogger sLogger = new DebugUtils.DebugLogger(TAG, VERBOSE);

    private static final String ACTION_PUSH_CRASH = "io.peltadex.crash.action_push_crash";
    private static final String ACTION_PUSH_HTTP_PACKET = "io.peltadex.crash.action_push_http_transaction";
    private static final String ACTION_CREATE_VIDEO = "io.peltadex.crash.action_create_video";
    private static final String ACTION_APP_BECOME_FOREGROUND = "io.peltadex.crash.action_foreground";
    private static final String ACTION_APP_BECOME_BACKGROUND = "io.peltadex.crash.action_background";
    private static final String ACTION_PUSH_CAPTURED_FILE = "io.peltadex.crash.action_push_captured_file";

    private static final String PARAM_CRASH = "crash";
    private static final String PARAM_CAPTURED_FILE = "captured_file";
    private static final String PARAM_HTTP_PACKET = "http_packet";

    /**
     * Sends no action, which onStartCommand treats as flushing both tracking info and live video
     * materials.
     */
    public static void remoteFlushAll(Context context) {
        Intent i = new Intent(context, SolidBackgroundService.class);
        context.startService(i);
    }

    public static void remotePushCrash(Context context, CrashReport crash) {
        Intent i = new Intent(context, SolidBackgroundService.class);
        i.setAction(ACTION_PUSH_CRASH);
        i.putExtra(PARAM_CRASH, crash);
        context.startService(i);
    }

    public static void remoteVideoCreate(Context context) {
        Intent i = new Intent(context, SolidBackgroundService.class);
        i.setAction(ACTION_CREATE_VIDEO);
        context.startService(i);
    }

    public static void remoteAppForegroundNotify(Context context) {
        Intent i = new Intent(context, SolidBackgroundService.class);
        i.setAction(ACTION_APP_BECOME_FOREGROUND);
        context.startService(i);
    }

    public static void remoteAppBackgroundNotify(Context context) {
        Intent i = new Intent(context, SolidBackgroundService.class);
        i.setAction(ACTION_APP_BECOME_BACKGROUND);
        context.startService(i);
    }

    public static void remotePushCapturedFile(Context context, File capturedFile){
        Intent i = new Intent(context, SolidBackgroundService.class);
        i.setAction(ACTION_PUSH_CAPTURED_FILE);
        i.putExtra(PARAM_CAPTURED_FILE, capturedFile);
        context.startService(i);
    }

    public static void remotePushHttpPacket(Context context, HttpPacket packet){
        Intent i = new Intent(context, SolidBackgroundService.class);
        i.setAction(ACTION_PUSH_HTTP_PACKET);
        i.putExtra(PARAM_HTTP_PACKET, packet);
        context.startService(i);
    }

    /**
     * Returns true only when the calling pid belongs to a running process named after the package
     * plus ":solidBackgroundService". It returns false when the process list is null or nothing
     * matches.
     */
    public static boolean isBackgroundProcess(Context context) {
        Context c = context.getApplicationContext();

        long pid = android.os.Process.myPid();

        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : processes) {

                String expectedProcessName = c.getPackageName() + ":solidBackgroundService";

                if (runningAppProcessInfo.pid == pid && expectedProcessName.equals(runningAppProcessInfo.processName)) {
                    return true;
                }

            }
        }

        return false;
    }

    private SolidClient mClient;

    private VideoGenerator mVideoGenerator;
    private CapturedFileManager mFileManager;
    private ConnectivityChangeNotifier mConnectivityNotifier;
    private TrackingInfoSender mInfoSender;

    @Override
    public void onCreate() {
        super.onCreate();
        //check client
        if(mClient == null) {
            // Recover SolidClient if necessary
            mClient = SolidClient.getInstance();
        }

        // If no client can be found, the service stops and every other field stays null.
        // onStartCommand checks mClient first, so no handler ever touches those null fields.
        if(mClient == null){
            // can't work without SolidClient
            stopSelf();
            sLogger.d("BackgroundService stopped");
            return;
        }

        mInfoSender = TrackingInfoSender.getInstance(mClient);
        // Registered here and removed in onDestroy, so crash acknowledgements reach onCrashSent
        // only while the service lives.
        mInfoSender.addOnCrashSentListener(this);

        //init video generator and start
        mVideoGenerator = new VideoGenerator(mClient, this);
        mVideoGenerator.start();

        //init captured file manager
        mFileManager = CapturedFileManager.getInstance(mClient);

        mConnectivityNotifier = ConnectivityChangeNotifier.getInstance(this);
        mConnectivityNotifier.addSimpleObserver(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        //this service must be started, not bound
        throw new SolidRuntimeException("Solid video pusher should be started with 'startService'");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without a client onCreate built nothing to hand the intent to.
        if(mClient == null){
            return START_NOT_STICKY;
        }
        // The system may redeliver a sticky restart with a null intent; a null action then counts
        // as a flush request.
        String action = intent != null ? intent.getAction() : null;

        if(TextUtils.isEmpty(action)){
            flushTrackingInfo();
            flushVideoMaterials();
            return START_STICKY;
        }

        // Captured-file pushes are not logged; every other non-empty action is.
        if(!ACTION_PUSH_CAPTURED_FILE.equals(action)) {
            sLogger.d("action: " + action);
        }

        if(ACTION_CREATE_VIDEO.equals(action)){
            handleCreateVideo();
        }else if(ACTION_PUSH_CRASH.equals(action)){
            CrashReport crash = (CrashReport)intent.getSerializableExtra(PARAM_CRASH);
            if(crash != null) {
                handlePushCrash(crash);
            }
        }else if(ACTION_APP_BECOME_BACKGROUND.equals(action)){
            handleAppBackground();
        }else if(ACTION_APP_BECOME_FOREGROUND.equals(action)){
            handleAppForeground();
        }else if(ACTION_PUSH_CAPTURED_FILE.equals(action)){
            File capturedFile = (File)intent.getSerializableExtra(PARAM_CAPTURED_FILE);
            // A captured file that no longer exists on disk is dropped without any handling.
            if(capturedFile != null && capturedFile.exists()) {
                handlePushCaptureFile(capturedFile);
            }
        }else if(ACTION_PUSH_HTTP_PACKET.equals(action)){
            HttpPacket packet = (HttpPacket)intent.getSerializableExtra(PARAM_HTTP_PACKET);
            if(packet != null) {
                handlePushHttpPacket(packet);
            }
        }

        return START_STICKY;
    }

    private void handleCreateVideo(){
        // A manually triggered material is stamped with the current time in
        // SolidConstants.TIME_FORMAT and has no crash UUID. It is handed to the generator only if
        // the generator does not already hold its id.
        String userId = SolidClient.getUser().getIdentifier();

        Calendar rightNow = GregorianCalendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(SolidConstants.TIME_FORMAT);
        String createdAt = sdf.format(rightNow.getTime());

        VideoMaterial material = createVideoMaterial(userId, createdAt, null);

        if(material != null && !mVideoGenerator.hasVideoMaterial(material.getId())){
            mVideoGenerator.pushVideoMaterial(material.getId(), material.getVideoFileName());
        }
    }

    private void handlePushCrash(CrashReport crash){

        // The crash record is queued and a flush requested before any capture files are moved. The
        // material carries the crash UUID so that onCrashSent can later attach the server crash id
        // to it.
        TrackingInfo.push(0, crash.toJson());

        flushTrackingInfo();

        VideoMaterial material = createVideoMaterial(SolidClient.getUser().getIdentifier(), crash.getCreatedAt(), crash.getUuid());
        if(material != null && !mVideoGenerator.hasVideoMaterial(material.getId())){
            mVideoGenerator.pushVideoMaterial(material.getId(), material.getVideoFileName());
        }

    }

    private void handleAppBackground(){
        //don't know if any crash occurred
        //just push all materials have been saved
        flushVideoMaterials();

        // Video generation is enabled only while the app is in the background; handleAppForeground
        // disables it again.
        mVideoGenerator.setEnable();
        flushTrackingInfo();
    }

    private void handleAppForeground(){
        mVideoGenerator.setDisable();
    }

    private void handlePushCaptureFile(File captureFile){
        mFileManager.pushCapturedFile(captureFile);
    }

    private void handlePushHttpPacket(HttpPacket packet){
        // HTTP packets go straight into the tracking queue as type 2 and are flushed; no video
        // material is involved.
        TrackingInfo.push(2, packet.toJson());
        flushTrackingInfo();
    }

    /**
     * Returns the created material with the popped captures moved into its external directory, or
     * null when creation or population fails.
     */
    private VideoMaterial createVideoMaterial(String userId, String triggeredAt, String crashUUID){
        /**
         * create video material will populate all files into video material directory
         */
        VideoMaterial material = null;
        try {
            /**
             * Should keep these within try-catch to avoid crashes from SQL side effect
             */
            material = VideoMaterial.create(this, userId, triggeredAt, crashUUID
                    , SolidConstants.VIDEO_MATERIAL_VIDEO_FILENAME_GIF);

            if(material == null){
                return null;
            }

            File externalStorage = VideoMaterial.getExternalStorage(this, material.getId());
            File videoFile = VideoMaterial.getVideoFile(this, material.getId(), material.getVideoFileName());

            // An existing video file means the material was already populated, so the file manager
            // is not drained for it.
            if(videoFile.exists()){
                //video file already exists, nothing to populate
                return material;
            }

            List<File> capturedFiles = new ArrayList<>();
            List<File> poppedCapturedFiles = new ArrayList<>();
            // popAll drains the file manager, so each capture is moved into at most one material's
            // directory.
            List<File> popFiles = mFileManager.popAll();
            if(popFiles != null) {
                poppedCapturedFiles.addAll(popFiles);
            }
            /**
             * move all poped files into external storage
             */
            for (File f : poppedCapturedFiles) {
                // Missing files are skipped but still counted in poppedCapturedFiles. The
                // placeholder image is therefore copied only when popAll returned nothing; if it
                // returned 3 files that are all missing, neither captures nor the placeholder end
                // up in the directory.
                if (!f.exists()) {
                    sLogger.d("file : " + f.getName() + " pushed but not exists");
                    continue;
                }

                //move from inner to external
                File externalFile = new File(externalStorage, f.getName());
                FileUtils.move(f, externalFile);

                capturedFiles.add(externalFile);
            }

            if(poppedCapturedFiles.size() == 0) {
                /**
                 * nothing copied then copy a default 'no video' picture
                 */
                AssetManager am = mClient.getApplication().getAssets();
                InputStream istr = am.open("no_video.png");
                File noVideoFile = new File(externalStorage, "no_video.png");

                // Copies the asset in 1024-byte chunks until read returns -1.
                FileOutputStream fos = new FileOutputStream(noVideoFile);

                int num;
                byte[] data = new byte[1024];
                while ((num = istr.read(data)) != -1) {
                    fos.write(data, 0, num);
                }
                istr.close();
                fos.close();

                capturedFiles.add(noVideoFile);
            }

        }catch (Throwable t){
            t.printStackTrace();
            // After a failure, a material that was already created has both its external directory
            // and its database record deleted, and null is returned. A failure before creation
            // leaves material null and also yields null.
            if(material != null){
                VideoMaterial.deleteExternalStorage(this, material.getId());
                material.delete();
                return null;
            }
        }

        return material;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each field is null-checked because onCreate may have stopped early and left them unset.
        if(mInfoSender != null){
            mInfoSender.removeOnCrashSentListener(this);
        }

        if(mVideoGenerator != null){
            mVideoGenerator.stop();
        }

        if(mConnectivityNotifier != null){
            mConnectivityNotifier.removeSimpleObserver(this);
        }
    }

    /**
     * Video generated
     */
    @Override
    public void onVideoGenerated(long materialId, File pushedFile){
        //video generated, check if available
        VideoMaterial m = VideoMaterial.findById(VideoMaterial.class, materialId);
        // The material may already have been uploaded and deleted by another path, so a missing
        // record is ignored.
        if(m == null){
            return;
        }

        // A material that is not yet ready stays stored and is retried by flushVideoMaterials or
        // onCrashSent. Deleting it right after the push keeps it from being queued twice.
        if(m.isReadyToUpload(mClient.getApplication())){
            TrackingInfo.push(1, m.toJson());
            m.delete();
            flushTrackingInfo();
        }
    }

    @Override
    public void onInternetConnected(boolean wifi) {
        // Try flush all info from local DB to upload
        flushTrackingInfo();
    }

    @Override
    public void onInternetDisconnected() {
        // Do nothing
    }

    @Override
    public void onInternetConnectTypeChanged(boolean wifiOrMobile) {
        // Try flush all info from local DB to upload
        flushTrackingInfo();
    }

    @Override
    public void onCrashSent(JSONObject resp){

        // The response holds either a single "obj" or an "objs" array. In each entry, "id" is the
        // server crash id and "data.uuid" is the local crash UUID used to find the video material.
        try {
            List<VideoMaterial> availableMaterials = new ArrayList<>();

            if(resp.optJSONObject("obj") != null) {
                JSONObject obj = resp.getJSONObject("obj");
                String id = obj.getString("id");
                JSONObject data = obj.getJSONObject("data");
                String crashUUID = data.getString("uuid");

                Map<String, VideoMaterial> crashUUIDMap = VideoMaterial.findByCrashUUID(crashUUID);

                VideoMaterial m = crashUUIDMap.get(crashUUID);
                if(m != null) {
                    m.setCrashId(id);
                    availableMaterials.add(m);
                }else{
                    sLogger.d("Failed to find crash video:" + crashUUID);
                }

            }else if(resp.optJSONArray("objs") != null){

                // Maps crash UUID to server id; for a duplicated UUID, the last id in the array
                // wins.
                Map<String, String> crashUUIDMap = new HashMap<>();

                JSONArray objs = resp.optJSONArray("objs");
                for(int i = 0; i < objs.length(); i++){
                    JSONObject obj = objs.getJSONObject(i);
                    String id = obj.getString("id");
                    JSONObject data = obj.getJSONObject("data");
                    String crashUUID = data.getString("uuid");

                    crashUUIDMap.put(crashUUID, id);
                }

                Set<String> crashUUIDs = crashUUIDMap.keySet();
                // All UUIDs are looked up in one query instead of one query per crash.
                Map<String, VideoMaterial> crashVideoMap = VideoMaterial.findByCrashUUID(crashUUIDs.toArray(new String[crashUUIDs.size()]));

                for(String uuid: crashUUIDMap.keySet()){
                    String crashId = crashUUIDMap.get(uuid);

                    VideoMaterial m = crashVideoMap.get(uuid);
                    if(m != null) {
                        m.setCrashId(crashId);
                        availableMaterials.add(m);
                    }else{
                        sLogger.d("Failed to find crash video:" + uuid);
                    }
                }

            }

            if(availableMaterials.size() > 0) {
                // Crash ids are saved before the readiness check, so a material that is not ready
                // yet keeps its id for a later upload.
                VideoMaterial.saveInTx(availableMaterials);

                for(VideoMaterial m : availableMaterials){
                    if(m.isReadyToUpload(mClient.getApplication())){
                        TrackingInfo.push(1, m.toJson());
                        m.delete();
                    }
                }

                flushTrackingInfo();
            }
        }catch (JSONException e){
            e.printStackTrace();
            sLogger.d("Failed to handle crash success response:" + resp.toString());
        }

    }

    private void flushTrackingInfo(){
        // Relies on mInfoSender, which is set only when onCreate found a client.
        mInfoSender.flush();
    }

    private void flushVideoMaterials(){

        // For each live material: with no video file and not yet queued in the generator, it is
        // pushed for generation and skipped. Otherwise it is uploaded and deleted if ready, and
        // left in place if not ready.
        List<VideoMaterial> ms = VideoMaterial.listLive(this);

        for(VideoMaterial m : ms){
            //if video ready to upload, just upload packet
            //if video file not exists, and not generating, push to process
            //if video file not generate, and push done, let it go

            boolean videoFileExists = VideoMaterial.hasVideoFile(this, m.getId(), m.getVideoFileName());
            // Example: a material without a video file that the generator already holds falls
            // through to the readiness check. If it is not ready, it waits for the generator's
            // onVideoGenerated callback.
            if(!videoFileExists && !mVideoGenerator.hasVideoMaterial(m.getId())){
                mVideoGenerator.pushVideoMaterial(m.getId(), m.getVideoFileName());
                continue;
            }

            if(m.isReadyToUpload(this)){
                TrackingInfo.push(1, m.toJson());
                m.delete();
            }

        }

    }

}
