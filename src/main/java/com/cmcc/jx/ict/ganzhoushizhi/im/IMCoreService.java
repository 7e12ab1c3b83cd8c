/*
 * Logs the current user into the IM SDK when the service is created, first ending any earlier
 * session, and drives everything else from the login callbacks. On success it starts
 * IMGroupService and DaemonService if they are not already running, then registers message and
 * connection listeners. Incoming single and group chat messages are written to the Chat provider
 * by SaveRecordAsyncTask on the serial executor; senders listed in ChatBlock are skipped, and
 * voice files are downloaded into the voice folder. While the app is in the background,
 * NotificationAsyncTask looks up a display name and posts one reusable notification that opens
 * IMChatActivity. Losing the connection, losing the account or an account conflict stops the
 * service.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.ContactContants;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.daemon.DaemonService;
import com.cmcc.jx.ict.ganzhoushizhi.download.HttpDownloader;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Chat;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ChatBlock;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ChatGroup;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CMContactListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class IMCoreService extends Service {


    /**
     * Fetched lazily in NotificationAsyncTask.onPostExecute on the first notification, then reused
     * for the service's lifetime.
     */
    private NotificationManager notificationManager;
    /**
     * A single Notification object is shared by every post; each post overwrites its fields before
     * calling notify.
     */
    private Notification notification;
    /**
     * Rebuilt for every notification, so it only ever holds the most recent name.
     */
    private RemoteViews remoteViews;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        // Logging out before logging in means the login below starts with no open session. Any
        // exception is swallowed because there may be no session to end.
        try {
            CMIMHelper.getCmAccountManager().doLogOut();
        } catch (Exception e) {
        }


        // The result arrives through the callbacks, so onCreate returns before login has finished.
        // Listener registration and the companion services depend on onSuccess.
        CMIMHelper.getCmAccountManager().doLogin(ContactConfig.User.getMobile(), "PASSWORD_PLACEHOLDER", new CMChatListener.OnCMListener() {
            @Override
            public void onSuccess() {
                // IMGroupService is started only when the Util check reports it as not running,
                // which avoids a second start request.
                if (!Util.isServiceRunning(IMCoreService.this,"")) {
                    startService(new Intent(IMCoreService.this, IMGroupService.class));
                }
                // DaemonService is started only when no running service matches the class name
                // passed to the check.
                if (!Util.isServiceRunning(IMCoreService.this,"com.cmcc.jx.ict.contact.daemon.DaemonService")) {
                    startService(new Intent(IMCoreService.this, DaemonService.class));
                }
                // Listeners are registered only after a successful login. Every contact event
                // handler below is empty, so contact changes are ignored.
                CMIMHelper.addListeners(
                        new CMContactListener() {
                            @Override
                            public void onContactAdded(String s) {

                            }

                            @Override
                            public void onContactDeleted(String s) {

                            }

                            @Override
                            public void onContactInvited(String s, String s1) {

                            }

                            @Override
                            public void onContactAgreed(String s) {

                            }

                            @Override
                            public void onContactRefused(String s) {

                            }

                            @Override
                            public void onContactInfoUpdated(String s, String s1, String s2) {

                            }
                        },
                        new CMChatListener.CMMessageReceivedCallBack() {
                            @Override
                            public void onReceivedToPullMessages(CMMessage cmMessage, int i) {

                            }

                            @Override
                            public void onReceivedSystemMessage(SystemMessage systemMessage) {
                                // The server announces a published notice to its recipients this way.
                                LocalBroadcastManager.getInstance(IMCoreService.this).sendBroadcast(new Intent(ContactContants.Intent_Action.NOTICE_UNREAD));
                                // Both broadcasts go through LocalBroadcastManager, so only
                                // receivers inside this process get them: the unread intent first,
                                // then the update intent.
                                LocalBroadcastManager.getInstance(IMCoreService.this).sendBroadcast(new Intent(ContactContants.Intent_Action.NOTICE_UPDATE));
                            }

                            @Override
                            public void onReceivedSetGroupNameMessage(CMMessage cmMessage, String s, String s2) {

                            }

                            @Override
                            public void onReceivedOwnerChangedMessage(CMMessage cmMessage, String s, CMMember cmMember) {

                            }

                            @Override
                            public void onReceivedMemberNickChangedMessage(CMMessage cmMessage, String s, String s2) {

                            }

                            @Override
                            public void onReceivedKickMemberMessage(CMMessage cmMessage, String s, CMMember cmMember) {

                            }

                            @Override
                            public void onReceivedInvitationMessage(CMMessage cmMessage) {

                            }

                            @Override
                            public void onReceivedGroupDestoryedMessage(CMMessage cmMessage) {

                            }

                            @Override
                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            public void onReceivedGroupChatMessage(CMMessage cmMessage) {
                                // Group messages whose sender equals the logged-in user's mobile
                                // are not saved, so the user's own posts are not stored as
                                // received messages.
                                if(!cmMessage.getFrom().equals(ContactConfig.User.getMobile())){
                                    SaveRecordAsyncTask saveRecordAsyncTask = new SaveRecordAsyncTask(cmMessage,ContactContants.CHAT_TYPE.MUTLI_CHAT);
                                    // On API 11 and later, the serial executor is named explicitly
                                    // so saves run one at a time in arrival order. Older versions
                                    // fall back to plain execute().
                                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                                        saveRecordAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                    }else{
                                        saveRecordAsyncTask.execute();
                                    }
                                }
                            }

                            @Override
                            public void onReceivedExitGroupMessage(CMMessage cmMessage, String s) {

                            }

                            @Override
                            public void onReceivedCreateGroupMessage(CMMessage cmMessage, CMGroup cmGroup) {
                                // A null group inserts nothing. Otherwise the group's id, name,
                                // description, maximum size and member count become a new
                                // ChatGroup row, which getGroupNameByGroupID later reads.
                                if(cmGroup!=null){
                                    ContentValues mValues = new ContentValues();
                                    mValues.put("groupid",cmGroup.getGroupId());
                                    mValues.put("groupname",cmGroup.getGroupName());
                                    mValues.put("describe",cmGroup.getGroupDesc());
                                    mValues.put("max",cmGroup.getMaxNumbers());
                                    mValues.put("count",cmGroup.getMembersCount());
                                    getContentResolver().insert(ChatGroup.CONTENT_URI, mValues);
                                }

                            }

                            @Override
                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            public void onReceivedChatMessage(CMMessage cmMessage) {
                                // Unlike group messages, single chat messages are saved without
                                // comparing the sender to the current user.
                                SaveRecordAsyncTask saveRecordAsyncTask = new SaveRecordAsyncTask(cmMessage,ContactContants.CHAT_TYPE.SINGLE_CHAT);
                                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                                    saveRecordAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                }else{
                                    saveRecordAsyncTask.execute();
                                }
                            }

                            @Override
                            public void onReceivedAddMembersMessage(CMMessage cmMessage, String s, List<CMMember> list) {

                            }

                            @Override
                            public void onReceivedAckMessage(AckMessage ackMessage) {

                            }
                        }
                );
                CMIMHelper.getCmAccountManager().addConnectionListener(new CMChatListener.OnConnectionListener() {

                    @Override
                    public void onReConnected() {
                    }

                    @Override
                    public void onDisConnected() {
                        // Disconnection stops the service, while onReConnected does nothing.
                        stopSelf();
                    }

                    @Override
                    public void onAccountDestroyed() {
                        stopSelf();
                    }

                    @Override
                    public void onAccountConflict() {
                        // On an account conflict the SDK session is logged out before the service
                        // stops, so this device no longer holds the account.
                        CMIMHelper.getCmAccountManager().doLogOut();
                        Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG).show();
                        stopSelf();
                    }
                });
            }

            @Override
            public void onFailed(String s) {
                // A failed login shows the SDK's message and stops the service, so no listeners
                // are registered.
                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
                stopSelf();
            }
        });


        super.onCreate();
    }

    /**
     * Maps an SDK content type to the stored receive code. For example, CONTENT_IMAGE becomes
     * RECV_PIC. Any type without a case returns 0.
     */
    private int getRecvType(int contentType) {
        int type = 0;
        switch (contentType) {
            case CMMessage.CONTENT_TEXT:
                type = ContactContants.TRANSMIT_TYPE.RECV_TEXT;
                break;
            case CMMessage.CONTENT_IMAGE:
                type = ContactContants.TRANSMIT_TYPE.RECV_PIC;
                break;
            case CMMessage.CONTENT_AUDIO:
                type = ContactContants.TRANSMIT_TYPE.RECV_AUDIO;
                break;
            case 6:
                type = ContactContants.TRANSMIT_TYPE.RECV_FILE;
                break;
        }
        return type;
    }
    /**
     * Resolves both the voice folder and the folder plus fileName to canonical paths, which
     * collapses ".." and links. It then requires the target to start with the base path plus a
     * separator, so a sibling folder whose name only shares a prefix does not match. A name such
     * as "../x" resolves outside the folder and returns false, as do null, empty and IOException.
     */
    private boolean isInsideVoiceFolder(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        try {
            String base = new File(ContactContants.FILE_VOICE_PATH).getCanonicalPath();
            String target = new File(ContactContants.FILE_VOICE_PATH + fileName).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Takes the text before the first dot and returns the second underscore-separated part as an
     * int. For example, "abc_12.amr" becomes "abc_12", then ["abc","12"], then 12. Null, a name
     * with no underscore, or a non-numeric part all return 0.
     */
    private int getRecordLengthFromFileName(String fileName){
        int length = 0;
        if(fileName==null){
            return length;
        }
        String[] split = fileName.split("\\.");
        String[] split2 = split[0].split("_");
        if(split2.length>1){
            try {
                length = Integer.valueOf(split2[1]);
            } catch (NumberFormatException e) {
            }
        }
        return length;
    }
    /**
     * Stores one received message as a Chat row off the main thread. Afterwards it may hand the
     * same message to NotificationAsyncTask.
     */
    private class SaveRecordAsyncTask extends AsyncTask<String,Integer,String> {
        private CMMessage message;
        private int type;// chat type: 0 chat, 1 group chat
        public SaveRecordAsyncTask(CMMessage cmMessage,int type) {
            this.message = cmMessage;
            this.type = type;
        }

        @Override
        protected String doInBackground(String... params) {

            // The block check uses the sender's address even for group messages, so a blocked
            // member's group posts are dropped too.
            if(message!=null && !isAddressAlreadyBlocked(message.getFrom())){
                ContentValues values = new ContentValues();
                values.put("date", message.getTime());
                // Each stored message starts as UNREAD, with its direction code taken from
                // getRecvType.
                values.put("sendOrRecv", getRecvType(message.getContentType()) );
                values.put("status", ContactContants.MESSAGE_STATUS.UNREAD);
                // Only text, image and audio messages get a messageBody; any other content type is
                // stored without one.
                switch (message.getContentType()) {
                    case CMMessage.CONTENT_TEXT:
                        values.put("messageBody", message.getMessageBody().getContent());
                        break;
                    case CMMessage.CONTENT_IMAGE:
                        ImageMessageBody imgMessageBody = (ImageMessageBody)message.getMessageBody();
                        values.put("messageBody", imgMessageBody.getOriginalUri());
                        break;
                    case CMMessage.CONTENT_AUDIO:
                        AudioMessageBody audioMessageBody = (AudioMessageBody)message.getMessageBody();
                        // The duration is parsed from the file name before any download, so it is
                        // stored even if the download fails.
                        values.put("length", getRecordLengthFromFileName(audioMessageBody.getFileName()));
                        // The file is downloaded only when its name stays inside the voice folder.
                        // The local path becomes messageBody only when downFile returns something
                        // other than -1, so a failed download leaves the audio row without a body.
                        if (isInsideVoiceFolder(audioMessageBody.getFileName())) {
                            HttpDownloader httpDownloader = new HttpDownloader();
                            int result = httpDownloader.downFile(audioMessageBody.getOriginalUri(),
                                    ContactContants.FILE_VOICE_PATH, audioMessageBody.getFileName());
                            if (result != -1) {
                                values.put("messageBody", ContactContants.FILE_VOICE_PATH + audioMessageBody.getFileName());
                            }
                        }
                        break;
                }
                // For group chats the conversation address is the group id and the sender is
                // stored separately. For single chats the sender's address is the conversation.
                if(ContactContants.CHAT_TYPE.MUTLI_CHAT==type){//group chat
                    values.put("address", message.getGroupInfo().getGroupId());
                    values.put("chatType", ContactContants.CHAT_TYPE.MUTLI_CHAT);
                    values.put("sender", message.getFrom());
                }else{//chat
                    values.put("address", message.getFrom());
                    values.put("chatType", ContactContants.CHAT_TYPE.SINGLE_CHAT);
                }

                getContentResolver().insert(Chat.CONTENT_URI,values);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread after the insert. A notification is raised only when the app
            // is in the background, since the chat screen is assumed visible otherwise.
            if(Util.isAppRunningBackground(getApplicationContext())){
                NotificationAsyncTask notificationAsyncTask = new NotificationAsyncTask(message, type);
                notificationAsyncTask.execute();
            }
        }
    }
    /**
     * Returns true as soon as any ChatBlock row matches the address. A null cursor counts as not
     * blocked, and the cursor is always closed in finally.
     */
    private boolean isAddressAlreadyBlocked(String address){
        boolean result = false;
        Cursor cursor = null;
        try{
            cursor = getContentResolver().query(ChatBlock.CONTENT_URI,null,"address=?",new String[]{address} ,null );
            if(null==cursor){
                return false;
            }
            while (cursor.moveToNext()){
                result = true;
                break;
            }
        }finally {
            if(null!=cursor){
                cursor.close();
            }
        }
        return result;
    }
    /**
     * Returns contact_name from the first employee row whose mobile matches, or an empty string
     * when there is no match or the cursor is null.
     */
    private String getContactNameByPhonenum(String phone){
        String name = "";
        Cursor cursor = null;
        try{
            cursor = getContentResolver().query(Contact.CONTENT_EMPLOYEE_URI, null, "mobile=?", new String[]{phone}, null);
            if(null==cursor){
                return name;
            }
            while(cursor.moveToNext()){
                name = cursor.getString(cursor.getColumnIndex("contact_name"));
                break;
            }
        }finally {
            if(null!=cursor){
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Reads the name stored by onReceivedCreateGroupMessage, or returns an empty string if that
     * group was never inserted.
     */
    private String getGroupNameByGroupID(String groupID){
        String name = "";
        Cursor cursor = null;
        try{
            cursor = getContentResolver().query(ChatGroup.CONTENT_URI, null, "groupid=?", new String[]{groupID}, null);
            if(null==cursor){
                return name;
            }
            while(cursor.moveToNext()){
                name = cursor.getString(cursor.getColumnIndex("groupname"));
                break;
            }
        }finally {
            if(null!=cursor){
                cursor.close();
            }
        }
        return name;
    }
    /**
     * Does the provider lookups in doInBackground and the posting in onPostExecute; the address
     * and name fields carry results between the two.
     */
    private class NotificationAsyncTask extends AsyncTask<String,Integer,String>{
        private CMMessage cmMessage;
        private int type;
        private String address;
        private String name;
        public NotificationAsyncTask(CMMessage cmMessage, int type) {
            this.cmMessage = cmMessage;
            this.type = type;
        }

        @Override
        protected String doInBackground(String... params) {


            // Any type other than the two chat types leaves address and name null.
            switch (type){
                case ContactContants.CHAT_TYPE.SINGLE_CHAT:
                    address = cmMessage.getFrom();
                    name = getContactNameByPhonenum(address);
                    break;
                case ContactContants.CHAT_TYPE.MUTLI_CHAT:
                    address = cmMessage.getGroupInfo().getGroupId();
                    name = getGroupNameByGroupID(address);
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Both shared objects are created on first use and then reused.
            if(notification==null){
                notification = new Notification();
            }
            if(notificationManager==null){
                notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            }
            notification.icon = R.drawable.ic_launcher;
            notification.tickerText = "";
            notification.when = System.currentTimeMillis();
            // FLAG_AUTO_CANCEL removes the notification once the user taps it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // Only the resolved name is placed in the custom layout; the content text is set to a
            // fixed value.
            remoteViews = new RemoteViews(getPackageName(), R.layout.view_notifiy_im);
            remoteViews.setTextViewText(R.id.tv_name, name);
            remoteViews.setTextViewText(R.id.tv_content, "");
            notification.contentView = remoteViews;

            Intent mIntent = new Intent(IMCoreService.this, IMChatActivity.class);
            mIntent = mIntent.putExtra("address", address);
            mIntent = mIntent.putExtra("name", name);
            mIntent = mIntent.putExtra("type", type);

            // Request code 0 together with FLAG_UPDATE_CURRENT replaces the extras of any existing
            // pending intent, so tapping opens the chat of the latest message.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = contentIntent;
            // Every post uses id 0, so each new message replaces the previous notification instead
            // of adding another.
            notificationManager.notify(0, notification);
        }
    }
}
