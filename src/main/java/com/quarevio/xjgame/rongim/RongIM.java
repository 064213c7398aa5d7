/*
 * Connects a native game core to the RongIMClient chat SDK. onInit initializes the SDK in the main
 * or push process and registers the receive listener. SetUserInfo or GetToken then supplies a
 * token, and connect opens the session. A successful connect sets bConnect, joins the fixed chat
 * room and calls native RongIMConnectSuccess; a rejected token calls native RongIMGetToken
 * instead. Text and voice messages travel through that room tagged with a RoomID_TableID extra,
 * which decides which incoming clips are played. Each clip plays on its own thread, and the native
 * side is told by user ID when it starts and ends.
 */
package com.quarevio.xjgame.rongim;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quarevio.xjgame.rongim.Audio.AudioFileFunc;
import com.quarevio.xjgame.xjgame;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.CommandNotificationMessage;
import io.rong.message.ContactNotificationMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.ProfileNotificationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RongIM {
	
	/**
	 * Created on the first getInstance call and kept for the life of the process; getInstance does
	 * no locking.
	 */
	private static RongIM			s_pRongIM = null;
	/**
	 * Set in onInit, and connect reads its application info, so onInit must run before SetUserInfo
	 * or GetToken.
	 */
	public xjgame		MainActivity;
	
	public static String Rong_Token = "";
	
	public static int UserID 	   = 0;
	/**
	 * RoomID and TableID stay at 0xFFFF until SetGameInfo runs; the pair forms the extra string
	 * that tags outgoing messages and filters incoming voice clips.
	 */
	public static int RoomID 	   = 0xFFFF;
	public static int TableID 	   = 0xFFFF;
	public static String UserName  = "";
	public static String FaceURL   = "";
	
	private String key = "";//应用的key，在融云开发者后台注册申请
	private String secret = "";//应用的secret，在融云开发者后台注册申请
	
	private String CHAT_ROOM_ID = "66688898";
	/**
	 * Starts at 0 and becomes 1 only in the connect success callback; SetUserInfo and GetToken
	 * skip connecting once it is 1, and nothing in this class sets it back to 0.
	 */
	private int bConnect = 0;
	private String baseURL = "https://api.cn.ronghub.com/user/getToken.json";

	public static RongIM getInstance() {
		if(s_pRongIM == null)
			s_pRongIM = new RongIM();
        return s_pRongIM;
    }
	
	/**
	 * The SDK is initialized only when the current process name equals the package name or the
	 * push service process name, but the receive listener is registered in every process.
	 */
	public void onInit() {
		MainActivity = xjgame.getInstance();
		/**
         * 只有主进程运行的是需要进行初始化的
         *
         * 在AndroidManifest.xml中的 android:process="io.rong.push" 为IMKit进行消息接收的服务所在进程
         * （必须运行在初始化RongIM context进程）。
         *
         */
		
		if (MainActivity.getApplicationInfo().packageName.equals(getCurProcessName(MainActivity.getApplicationContext())) ||
                "io.rong.push".equals(getCurProcessName(MainActivity.getApplicationContext()))) {
            /**
             * IMKit SDK调用第一步 初始化
             */
        	RongIMClient.init(MainActivity);
        }
		
		setOnReceiveMessageListener();
	}
	
	/**
	 * Stores the user and token, then connects unless an earlier connect already succeeded; the
	 * name is later prefixed to outgoing text messages.
	 */
	public void SetUserInfo(int nUserID,String sUserName,String sToken){
		UserID = nUserID;
		UserName = sUserName;
		
		Rong_Token = sToken;
		// 连接融云服务器
		if(bConnect != 1)
			connect(Rong_Token);
	}
	
	/**
	 * New values apply to the next message sent and the next voice clip received; messages already
	 * sent keep their old tag.
	 */
	public void SetGameInfo(int nRoomID,int nTableID){
		RoomID = nRoomID;
		TableID = nTableID;
	}
	
	//在登陆时获取 token，这个操作X请放在服务端
	public void GetToken() throws Exception{
		// Requests a token over HTTP with the app key and secret, sending the numeric UserID as a
		// string (UserID 42 becomes "42"). On HTTP 200 the JSON token field replaces Rong_Token
		// and connect runs; any other code is only logged. Exceptions propagate to the caller.
		if(bConnect != 1){
			/**
			* 这里是在融云上注册应用后在融云上申请的应用的唯一标识和秘钥
			*/
			SdkHttpResult result = ApiHttpClient.getToken(key, secret, "" + UserID, UserName, "http://aa.com/a.png", FormatType.json);
			System.out.println("gettoken=" +result);
			Log.v("gettoken:", "" + result.getHttpCode());

			// The body is parsed before the status is checked, so parsing also runs for error
			// responses.
			JSONObject resultObj = JSON.parseObject(result.getResult());
			if (result.getHttpCode() == 200) {
				Rong_Token = resultObj.getString("token");
				Log.d("LoginActivity","token received");
				// 连接融云服务器
				connect(Rong_Token);
			} else {
				Log.v("gettoken error ncode:", "" + result.getHttpCode());
			}
		}
	}
	
	//获取当前进程的名字
	public static String getCurProcessName(Context context) {

        // Looks up this process ID in the running process list and returns null when it is absent;
        // the equals checks in onInit and connect are then false.
        int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {

            if (appProcess.pid == pid) {

                return appProcess.processName;
            }
        }
        return null;
    }

	//连接融云服务器，只在主进程中连接
    private void connect(String token){

        Log.d("LoginActivity","connect");

        // Only the main process connects; in any other process this call does nothing and bConnect
        // stays 0.
        if (MainActivity.getApplicationInfo().packageName.equals(getCurProcessName(MainActivity.getApplicationContext()))) {

        	try{
        		RongIMClient.connect(token, new RongIMClient.ConnectCallback() {

        		@Override
        		public void onTokenIncorrect() {
        			// The token was rejected, so the native side is asked for a new one; bConnect
        			// stays 0, so a later SetUserInfo connects again.
        			RongIMGetToken();
        			Log.d("LoginActivity","--onTokenIncorrect");
        		}

        		@Override
        		public void onSuccess(String userid) {
        			Log.d("LoginActivity","--onSuccess---"+userid);
        			// Set before joining the room so that later SetUserInfo or GetToken calls do
        			// not reconnect; the join result itself is only logged.
        			bConnect = 1;
        			joinChatRoom(CHAT_ROOM_ID);
        			RongIMConnectSuccess();
        		}

        		@Override
        		public void onError(RongIMClient.ErrorCode errorCode) {
        			// Connection errors are only logged; bConnect stays 0 and no retry starts
        			// here.
        			Log.d("LoginActivity","--onError"+errorCode);
        		}
        	});
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
    }
    
    public void setOnReceiveMessageListener() {
		Log.d("RongIMClient","setOnReceiveMessageListener");
        RongIMClient.setOnReceiveMessageListener(onReceiveMessageListener);
    }
    
	/**
	 * Runs for each incoming message. Text goes to native code whatever the sender's table, while
	 * voice is filtered by table. Returns true only for a voice clip from another table, and false
	 * otherwise.
	 */
	RongIMClient.OnReceiveMessageListener onReceiveMessageListener = new RongIMClient.OnReceiveMessageListener() {
        @Override
        public boolean onReceived(Message message, int left) {
        	
        	Log.e("onReceived", "message");
        	
            if (message.getContent() instanceof TextMessage) {
                TextMessage textMessage = (TextMessage) message.getContent();
                
                // Sender IDs are parsed as int, so a non-numeric sender ID throws
                // NumberFormatException out of the listener.
                RongIMMessageResult(Integer.parseInt(message.getSenderUserId()), textMessage.getContent());

                Log.d("onReceived", "TextMessage" + textMessage.getContent()+",getExtra:"+textMessage.getExtra());
            } else if (message.getContent() instanceof ImageMessage) {
            } else if (message.getContent() instanceof VoiceMessage) {
            	VoiceMessage voiceMessage = (VoiceMessage) message.getContent();
            	Log.e("onReceived", "voiceMessage" + voiceMessage.getExtra());
            	//判断如果不在同一桌就不需要显示
            	String sExtra = "" + RoomID + "_" + TableID;
            	// With RoomID 3 and TableID 7 the local tag is "3_7"; a clip tagged "3_8", or one
            	// with no extra, returns here and is never played.
            	if(!sExtra.equals(voiceMessage.getExtra()))
            		return true;
            	Log.e("onReceived", "VoiceMessage-" + voiceMessage.getExtra());
                int nUserID = Integer.parseInt(message.getSenderUserId());
                // Native code is told who is speaking before playback starts; RongIMAudioPlayEnd
                // follows when the clip finishes.
                RongIMAudioResult(nUserID);
                Log.d("RongIMAudioResult UserID", "" + nUserID);
                playVoice(voiceMessage.getUri(),nUserID);
            } else if (message.getContent() instanceof ContactNotificationMessage) {
            } else if (message.getContent() instanceof ProfileNotificationMessage) {
            } else if (message.getContent() instanceof CommandNotificationMessage) {
            } else if (message.getContent() instanceof InformationNotificationMessage) {
            } else {
            }
            return false;
        }
    };
    
    public void joinChatRoom(final String chatroomId){
    	// The join outcome is only logged, and nothing retries on error.
    	RongIMClient.getInstance().joinChatRoom(chatroomId, -1, new RongIMClient.OperationCallback() {
    		@Override
    		public void onSuccess() {
    			Log.d("joinChatRoom","--onSuccess:ID--"+chatroomId);
    		}

    		@Override
    		public void onError(RongIMClient.ErrorCode errorCode) {
    			Log.d("joinChatRoom","--onError:ID--"+chatroomId);
    		}
    	});
    }
    
    public void quitChatRoom(final String chatroomId){
    	RongIMClient.getInstance().quitChatRoom(chatroomId, new RongIMClient.OperationCallback() {
    	@Override
    	public void onSuccess() {
    		Log.d("quitChatRoom","--onSuccess:ID--"+chatroomId);
    	}

    	@Override
    	public void onError(RongIMClient.ErrorCode errorCode) {
    		Log.d("quitChatRoom","--onError:ID--"+chatroomId);
    	}
    	});
    }
    
    /**
     * On a worker thread, copies the recorded file into the cache directory and sends it as a chat
     * room voice message. On success it reports and plays the original file as the local user's
     * own clip. If the copy fails, it logs and returns without sending.
     */
    public  void sendVoiceMessage(final String sFileName) {  
        Thread th = new Thread(new Runnable(){  
            @Override  
            public void run(){  
                try {
                	// 创建输出的文件的完整名 
                    File voiceFile = new File(xjgame.getInstance().getCacheDir(), "voice.amr");  
                    try {  
                        File file = new File(sFileName);
                        FileInputStream inputStream = new FileInputStream(file);  
                        OutputStream os  = new FileOutputStream(voiceFile);
                        int bytesRead = 0;  
                        byte[] buffer = new byte[1024];  
                        while ((bytesRead = inputStream.read(buffer)) != -1) {  
                            os.write(buffer, 0, bytesRead);  
                        }  
                        inputStream.close();  
                        os.flush();  
                        os.close();  
                        
  
                    } catch (IOException e) {  
                        e.printStackTrace();  
                        return;
                    }  
  
                    // The second argument is a fixed 10 for every clip, whatever the recording's
                    // length.
                    VoiceMessage vocMsg = VoiceMessage.obtain(Uri.fromFile(voiceFile), 10);
                    
                    // This uses the same RoomID_TableID string the receive listener compares, so
                    // receivers at another table skip the clip.
                    vocMsg.setExtra(""+RoomID+"_"+TableID);
                    
                    RongIMClient.getInstance().sendMessage(Conversation.ConversationType.CHATROOM, CHAT_ROOM_ID, vocMsg, null, null, new IRongCallback.ISendMessageCallback() {
                    	@Override
                    	public void onAttached(Message message) {

                    		Log.d("sendMessage", "onAttached");

                    	}

                    	/**
                    	* <p>发送消息成功的回调</p>
                    	* @param message 已发送的消息对象。
                    	*/
                    	@Override
                    	public void onSuccess(Message message) {
                    		
                    		Log.d("RongIMAudioResult UserID", "" + UserID);
                    		RongIMAudioResult(UserID);//播放自己
                    		// Plays the original path rather than the cached copy; when that
                    		// player finishes, it deletes the file at
                    		// AudioFileFunc.getAMRFilePath().
                    		playVoice(sFileName,UserID);
                    	}

                    	/**
                    	* <p>发送消息失败的回调</p>
                    	* @param message 已发送的消息对象。
                    	* @param errorCode  发送消息失败的错误码。
                    	*/
                    	@Override
                    	public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                    		Log.d("sendMessage", "ErrorCode" + errorCode.getValue());

                    	}

                	});
              
                } catch (Exception e) {  
 
                    e.printStackTrace();  
                }  
              
            }  
        });  
        th.start();  
    }

    /**
     * Prepares synchronously on its own thread and starts in onPrepared. On completion it notifies
     * native code, deletes the file at AudioFileFunc.getAMRFilePath() if present, and releases the
     * player. On IOException, RongIMAudioPlayEnd is never called for that user.
     */
    public void playVoice(final String sName,final int nUserID){
		
		Thread th = new Thread(new Runnable(){
			
			@SuppressWarnings("resource")
			@Override  
	        public void run(){
		    	
		    	// Each call builds a new player on a new thread, so several clips can play at
		    	// once. The player is released when playback ends or fails.
		    	final MediaPlayer mMediaPlayer = new MediaPlayer();
		    	mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		              
		    		@Override
		    		public void onPrepared(MediaPlayer mp) {
		            	mp.start();        	
		            }
		        });

	        	mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    
	        		@Override
	        		public void onCompletion(MediaPlayer mp) {
	        			Log.d("RongIMAudioPlayEnd UserID", "" + nUserID);
                        RongIMAudioPlayEnd(nUserID);
                        File file = new File(AudioFileFunc.getAMRFilePath());  
                        if (file.exists()){  
                            file.delete();  
                        }
                        mp.release();
	        	     }
	        	     
	        	});

		        try {  
		        	mMediaPlayer.setDataSource(sName);  
		            mMediaPlayer.prepare();
		        } catch (IOException e) {  
		            e.printStackTrace();
		            mMediaPlayer.release();
		        }
	        }
		       

		  
		});  
		th.start();  
	}

    /**
     * Used for received clips. It follows the same flow as the path overload but opens the URI
     * through the application context and deletes no file afterward.
     */
    public void playVoice(final Uri uri,final int nUserID){
		
		Thread th = new Thread(new Runnable(){
			
			@SuppressWarnings("resource")
			@Override  
	        public void run(){
		    	
		    	final MediaPlayer mMediaPlayer = new MediaPlayer();
		    	mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		              
		    		@Override
		    		public void onPrepared(MediaPlayer mp) {
		            	mp.start();        	
		            }
		        });

	        	mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                   
	        		@Override
	        		public void onCompletion(MediaPlayer mp) {
	        			Log.d("RongIMAudioPlayEnd UserID", "" + nUserID);
                        RongIMAudioPlayEnd(nUserID);
                        mp.release();
	        	     }
	        	     
	        	});

		        try {  
		        	mMediaPlayer.setDataSource(xjgame.getInstance().getApplicationContext(),uri);  
		            mMediaPlayer.prepare();
		        } catch (IOException e) {  
		            e.printStackTrace();
		            mMediaPlayer.release();
		        }
	        }
		       

		  
		});  
		th.start();  
	}

    /**
     * Creates a discussion seeded with one fixed user ID; the new discussion ID is only logged and
     * not stored.
     */
    public void createDiscussion(String name){
    	
    	List<String> userIdList=new ArrayList<String>();
    	userIdList.add("666888");
    	RongIMClient.getInstance().createDiscussion(name, userIdList, new RongIMClient.CreateDiscussionCallback() {

    	@Override
    	public void onSuccess(String discussionId) {

    		Log.d("CreateDiscussionCallback","--onSuccess"+discussionId);
    	}

    	@Override
    	public void onError(RongIMClient.ErrorCode errorCode) {
    		Log.d("CreateDiscussionCallback","--onError"+errorCode);
    	}

    	});
    }

    /**
     * Sends the user name plus the text to the chat room, tagged with the RoomID_TableID extra.
     * The sender's own text reaches native code only through the success callback, using the
     * sender ID parsed from the sent message.
     */
    public void sendMessageTest(final String sMessage){
    	final TextMessage textMessage = TextMessage.obtain(UserName + "说：" + sMessage);//消息对象
    	
    	textMessage.setExtra(""+RoomID+"_"+TableID);
    	
    	RongIMClient.getInstance().sendMessage(Conversation.ConversationType.CHATROOM, CHAT_ROOM_ID, textMessage, null, null, new IRongCallback.ISendMessageCallback() {
    		@Override
    		public void onAttached(Message message) {

    			Log.d("sendMessage", "onAttached");

    		}

    		/**
    		* <p>发送消息成功的回调</p>
    		* @param message 已发送的消息对象。
    		*/
    		@Override
    		public void onSuccess(Message message) {

    			if (textMessage instanceof TextMessage) {

    			Log.d("sendMessage", "SendTextMessage Success" + textMessage.getContent());	
    			// The same integer parse as in the receive listener applies here, so a non-numeric
    			// sender ID throws inside the callback.
    			RongIMMessageResult(Integer.parseInt(message.getSenderUserId()), textMessage.getContent());

    			}

    		}

    		/**
    		* <p>发送消息失败的回调</p>
    		* @param message 已发送的消息对象。
    		* @param errorCode  发送消息失败的错误码。
    		*/
    		@Override
    		public void onError(Message message, RongIMClient.ErrorCode errorCode) {
    			Log.d("sendMessage", "----ErrorCode----" + errorCode.getValue());

    		}

    	});
    }
	
	
	/**
	 * Leaves the chat room only; it does not disconnect or reset bConnect, so a later SetUserInfo
	 * will not reconnect.
	 */
	public void OnDestory(){
		quitChatRoom(CHAT_ROOM_ID);
	}

	/**
	 * Implemented in native code; the Java side calls these from SDK callbacks and from worker or
	 * player threads, not from one fixed thread.
	 */
	public native static void RongIMAudioStart();
	public native static void RongIMAudioResult(int userId);
	public native static void RongIMMessageResult(int userId,String Message);
	public native static void RongIMAudioPlayEnd(int userId);
	public native static void RongIMConnectSuccess();
	public native static void RongIMGetToken();
}
