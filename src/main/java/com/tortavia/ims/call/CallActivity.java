/*
 * Runs a two-party voice call over two TCP connections on port 5000, with one connection carrying
 * microphone audio out and the other carrying audio in. An outgoing call stores and syncs a "CALL
 * <ip>" message and then listens for the peer. An incoming call waits for the user to press
 * Receive and then connects to the address taken from the message. The broadcast receiver handles
 * a peer callback or hang-up. The socket fields and the status flag are shared by the UI thread,
 * the AsyncTasks and the two audio threads. endCall closes the sockets, clears status to stop both
 * audio loops, and stores and syncs an "ENDCALL" message.
 */
package com.tortavia.ims.call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavia.ims.ImageFilters;
import com.tortavia.ims.Manifest;
import com.tortavia.ims.R;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.ConnectionUtil;
import com.tortavia.ims.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

public class CallActivity extends Activity implements View.OnClickListener{
	
	private ImageView background;
	Button endCall,speker;
	CallerDetails callerDetails;
	String type,message;
	private TextView callerName;
	private TextView callDuration;
	CallActivityRequestReceiver receiver;
	DatabaseHelper databaseHelper;
	/**
	 * Tracks the speakerphone button state, so each press flips between on and off.
	 */
	private boolean speakerMode=false;
	private String callerPhoneNoStr = null;
	/**
	 * Used both as the listening port in ReceiveCaller and as the target port in ConnectCaller, so
	 * both devices must use the same value.
	 */
	int TCP_SERVER_PORT =5000;
	ServerSocket serverSocket = null;
	/**
	 * clientSocket and clientSocket1 are the two audio connections, in the order they were opened
	 * or accepted. Both call setups pair the first connection as connector-sends and
	 * listener-receives.
	 */
	Socket clientSocket = null;
	Socket clientSocket1 = null;
	/**
	 * Loop flag for both audio threads: each thread sets it true on start, and endCall sets it
	 * false to stop both loops.
	 */
	boolean status = false;
	/** Set when the other side calls back: the waiting ReceiveCaller then ends without ending the call. */
	boolean callBack = false;
	AudioRecord recorder;
	private String remoteIp;
	private int sampleRate = 8000;
	private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The rate is fixed before any audio thread starts, because both startSending and
	    // startReceiving read this field to size their buffers.
	    sampleRate = getBestSampleRate();
	    setContentView(R.layout.activity_call);
	    background = (ImageView)findViewById(R.id.background);
	    endCall = (Button)findViewById(R.id.endCall);
	    speker = (Button)findViewById(R.id.speker);
	    callerName = (TextView)findViewById(R.id.callerName);
	    callDuration= (TextView)findViewById(R.id.callDuration);
	    databaseHelper = new DatabaseHelper(getApplicationContext());
	    endCall.setOnClickListener(this);
	    speker.setOnClickListener(this);
	    Bundle bundle = getIntent().getExtras();
	    if(bundle != null) {
			callerPhoneNoStr =  bundle.getString("callerPhoneNo");
			type =  bundle.getString("type");
			message =  bundle.getString("message");
			// The lookup can return null, and every later use of callerDetails checks for that.
			callerDetails =  databaseHelper.getCallerByPhoneNo(callerPhoneNoStr);
			// a caller who is not among the contacts is shown by number, with no picture
			callerName.setText(callerDetails != null ? callerDetails.getCallerName() : callerPhoneNoStr);
		   	// The file name is the phone number with its first character dropped.
		   	String picturePath = Util.PROFILE_PIC_PATH + callerPhoneNoStr.substring(1) + ".jpg";
		   	File file = new File(picturePath);
	        Bitmap bitmap = null;
	        if(file.exists()){
	        	bitmap = BitmapFactory.decodeFile(picturePath);
	        }
			if(bitmap != null) background.setImageBitmap(bitmap);
			else {
				if(callerDetails != null && callerDetails.getCallerPic() != null){
		        	 bitmap = null;
		       	  	try{
		       	  		// The stored picture is URL-safe Base64. Any decode failure is swallowed
		       	  		// and leaves bitmap null, so the default person2 image is shown instead.
		       	  		byte[] decodedString = Base64.decode(callerDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
		       	  		if(decodedString != null) bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		       	  	}catch(Exception e){}
		       	  	new ImageFilters();
		       	  	if(bitmap != null ){
		       	  		background.setImageBitmap(bitmap);
		       	  	}else{
		       	  		background.setImageResource(R.drawable.person2);
		       	  	}
		  		}
			}
   	  
		   if("newCall".equals(type)){ 
			   // The local IP is shown because the same address goes out in the CALL message for
			   // the peer to connect back to.
			   callDuration.setText("Calling..."+ConnectionUtil.getLocalIpAddress());   
			  	MessageDetails messageDetails =  new MessageDetails();
			  	messageDetails.setToNo(callerPhoneNoStr);
				messageDetails.setNo(callerPhoneNoStr);
				messageDetails.setStatus("N");
				messageDetails.setFromNo(Util.getIMSNo());			
					messageDetails.setMessage("CALL "+ConnectionUtil.getLocalIpAddress());
			
				messageDetails.setMessageCreatedOn(new Date());
				messageDetails.setMessageType("S");
				messageDetails.setIsMe(true);
				messageDetails.setIsGroupMessage("N");			
					messageDetails.setSentToGroupBy(Util.getIMSNo());
			
				messageDetails.setUploading(true);
				// The message is stored marked as uploading, and Util.syncAll is asked to send it;
				// the peer learns our address from its text.
				databaseHelper.createMessage(messageDetails);
				Util.syncAll(getApplicationContext());
				// This side then listens for the peer's two connections, for up to five minutes.
				ReceiveCaller c = new ReceiveCaller();
				c.execute();

		   }else if("incCall".equals(type)){			   
			   endCall.setText("Receive");
			   // The incoming message is split on spaces, and token 1 is kept as the peer address
			   // for ConnectCaller when Receive is pressed.
			   String[] msg = message.split(" ");
			   callDuration.setText("Incoming call..."+msg[1]+" "+msg[2]);
			   remoteIp=msg[1];
		   }
	     
	    }
	    
 	   IntentFilter filter = new IntentFilter(CallActivityRequestReceiver.PROCESS_RESPONSE);
 	   filter.addCategory(Intent.CATEGORY_DEFAULT);
 	   receiver = new CallActivityRequestReceiver();
 	   // Only broadcasts sent with the C2D_MESSAGE permission reach the receiver. It is
 	   // unregistered in onDestroy.
 	   registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);
 	  setupActionBar();
	  }
	  
	  private void setupActionBar(){
			Util.setupActionBar(this,getApplicationContext());
		}
	  
	  protected void onDestroy() {
		  super.onDestroy();
	    unregisterReceiver(receiver);
	  }

	  public class CallActivityRequestReceiver extends BroadcastReceiver {
			public static final String PROCESS_RESPONSE = "com.tortavia.assistant.HomeTabActivity.PROCESS_RESPONSE";

			@Override
			public void onReceive(Context context, Intent intent) {
				String type = intent.getStringExtra("type");
				String message = intent.getStringExtra("message");
				
				// callBack is set before the sockets are closed. The pending ReceiveCaller's
				// accept then fails and returns null, and it ends quietly instead of calling
				// endCall.
				if(type != null && type.equals("callBack")){
					callBack = true;
				 	try 
				    {
				    	if(clientSocket!=null  ) clientSocket.close();
				    	if(serverSocket!=null  ) serverSocket.close();
					} 
				    catch (IOException e)
				    {
				    	e.printStackTrace();
				    }
				 	 String[] msg = message.split(" ");
					   callDuration.setText("Reconnecting call..."+msg[1]+" "+msg[2]);
					   ConnectCaller c = new ConnectCaller();
					   // The "CALLBACK" type makes ConnectCaller finish the activity on failure
					   // rather than fall back to listening again, which stops a retry loop.
					   c.execute(msg[1],"CALLBACK");
				}else if(type != null && type.equals("endCall")){
					// A hang-up from the peer ends the call locally through the same path as the
					// End Call button.
					endCall();
				}
				
			}
	  }

	@Override
	public void onClick(View v) {
		if (v == endCall) {
			// The button label doubles as call state: "Receive" means an incoming call not yet
			// answered.
			if (endCall.getText().equals("Receive")) {
				ConnectCaller c = new ConnectCaller();
				c.execute(remoteIp, "INCOMING");
				// The label changes after the connect task starts, so the next press ends the
				// call.
				endCall.setText("End Call");
			} else {
				endCall();
			}
		}
		if (v == speker) {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (speakerMode) {
				am.setSpeakerphoneOn(false);
				speakerMode = false;
				speker.setText("Speaker");
			} else {
				am.setSpeakerphoneOn(true);
				speakerMode = true;
				speker.setText("Off");
			}
		}
	}
	  
	  @Override
		public void onBackPressed() {
				// Back always ends the call and notifies the peer rather than just closing the
				// screen.
				endCall();
		}

		private void returnBack(){
		}
		

		
		/* (non-Javadoc)
		 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			return true;
		}
		
		/* (non-Javadoc)
		 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
		        case android.R.id.home:
		        	returnBack();
		        break;
			}
			return true;
		}
	  
	  
	public void endCall(){
		try 
	    {
	    	// Closing the sockets makes any blocked accept or read fail, which lets the background
	    	// tasks and audio threads return.
	    	if(clientSocket!=null  ) clientSocket.close();
	    	if(clientSocket1!=null  ) clientSocket1.close();
	    	if(serverSocket!=null  ) serverSocket.close();
		} 
	    catch (IOException e)
	    {
	    	e.printStackTrace();
	    }
		// Clearing status stops the send and receive loops on their next pass.
		status = false;
		  	MessageDetails messageDetails =  new MessageDetails();
			  	messageDetails.setToNo(callerPhoneNoStr);
				messageDetails.setNo(callerPhoneNoStr);
				messageDetails.setStatus("N");
				messageDetails.setFromNo(Util.getIMSNo());
			
					messageDetails.setMessage("ENDCALL");
				
			
				messageDetails.setMessageCreatedOn(new Date());
				messageDetails.setMessageType("S");
				messageDetails.setIsMe(true);
				messageDetails.setIsGroupMessage("N");
			
				messageDetails.setUploading(true);
				databaseHelper.createMessage(messageDetails);
				Util.syncAll(getApplicationContext());
				// Close the activity
		finish();
		
	}
	
	public class ConnectCaller	extends AsyncTask<String, Integer, String> {
		String remoteAddress= "";
		String type= "";
		
	
		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			runOnUiThread(new Runnable() {
			      @Override
			      public void run() {
					
			      }
			});
			// If an answer or ordinary connect fails, this side switches to listening. It sends a
			// CALLBACK message with its own address so the peer connects to it instead.
			if(result == null && !type.equals("CALLBACK") ){
				callDuration.setText("Waiting for Reconnecting");
				new ReceiveCaller().execute();
		    	MessageDetails messageDetails =  new MessageDetails();
				  	messageDetails.setToNo(callerPhoneNoStr);
					messageDetails.setNo(callerPhoneNoStr);
					messageDetails.setStatus("N");
					messageDetails.setFromNo(Util.getIMSNo());
				
						messageDetails.setMessage("CALLBACK "+ConnectionUtil.getLocalIpAddress());
					
				
					messageDetails.setMessageCreatedOn(new Date());
					messageDetails.setMessageType("S");
					messageDetails.setIsMe(true);
					messageDetails.setIsGroupMessage("N");
				
					messageDetails.setSentToGroupBy(Util.getIMSNo());
				
					messageDetails.setUploading(true);
					databaseHelper.createMessage(messageDetails);
					Util.syncAll(getApplicationContext());
				
				
			}else if("CONNECTED".equals(result)){
				// On the connecting side clientSocket sends and clientSocket1 receives. This is
				// the mirror of ReceiveCaller, whose first accepted socket receives.
				startSending(clientSocket);
				startReceiving(clientSocket1);
				callDuration.setText("Sending");
			}else{				
				 // Reached when a CALLBACK connect fails, or for any other non-CONNECTED result,
				 // closing the screen.
				 finish();
			 }
		
		}

		@Override
		protected String doInBackground(String... params) {
			String retValue = null;
			remoteAddress = params[0];
			type =params[1];
			try {
				if (Util.DEBUG) Log.d("Calling call", "# connecting to " + remoteAddress);
				// The two connects are made in order and must match the listener's two accepts. If
				// the second fails, the result is null even though the first socket stays open.
				clientSocket = new Socket(remoteAddress, TCP_SERVER_PORT);
				clientSocket1 = new Socket(remoteAddress, TCP_SERVER_PORT);
				retValue = "CONNECTED";
			} catch (UnknownHostException e) {
			} catch (IOException e) {
			}
			return retValue;
		}
	}
	

	
	public class ReceiveCaller	extends AsyncTask<String, Integer, String> {
		String phoneNo= "";
		
	
		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			runOnUiThread(new Runnable() {
			      @Override
			      public void run() {
				
			      }
			});
			// A null result after a callback is expected, because the receiver closed the server
			// socket, so only other failures end the call.
			if(result == null && !callBack){
				Toast.makeText(getApplicationContext(), "Unable to connect", Toast.LENGTH_LONG).show();
				endCall();
		
			}else if("CONNECTED".equals(result)){
				callDuration.setText("Receiving");
				startReceiving(clientSocket);
				startSending(clientSocket1);
			}
		
		}

		@Override
		protected String doInBackground(String... params) {
			String retValue = null;	
			try {
				serverSocket = new ServerSocket(TCP_SERVER_PORT);
				// The timeout is in milliseconds: 300000 ms is five minutes. If it expires, accept
				// throws an InterruptedIOException, which leaves the result null.
				serverSocket.setSoTimeout(300000); //300000 for 5 mins
				clientSocket = serverSocket.accept();
				// Both connections come from the same listening socket, so the first peer
				// connection becomes the receiving socket and the second the sending one.
				clientSocket1 = serverSocket.accept();
				retValue ="CONNECTED";
			} catch (InterruptedIOException e) {
			} catch (IOException e) {
			}

			return retValue;
		}
	}


	public void startReceiving(final Socket receivingSocket) {
		Thread receiveThread = new Thread(new Runnable() {

			@Override
			public void run() {
				AudioTrack speaker = null;
				try {
					if (Util.DEBUG) Log.d("Receiving call", "# Connected");
					int bytes_read = 0;
					// The recorder's minimum buffer size is reused as the AudioTrack buffer, so
					// playback and capture use the same buffer size for the same rate and format.
					int bufSize = AudioRecord.getMinBufferSize(sampleRate,
							channelConfig, audioFormat);
					
					AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
					// In-call mode with the speakerphone turned off is set each time receiving
					// starts.
					am.setMode(AudioManager.MODE_IN_CALL);
					am.setSpeakerphoneOn(false);

					speaker = new AudioTrack(
							AudioManager.STREAM_MUSIC, sampleRate,
							channelConfig, audioFormat,
							bufSize,
							AudioTrack.MODE_STREAM);

					BufferedInputStream in = new BufferedInputStream(
							receivingSocket.getInputStream());
					new BufferedOutputStream(
							receivingSocket.getOutputStream());

					speaker.play();
					status = true;
					while (status) {
						try {
							// 256 bytes is 128 mono 16-bit samples, about 16 ms at 8000 Hz or
							// about 2.9 ms at 44100 Hz. The bytes go to the track exactly as read,
							// with no framing.
							byte[] buffer = new byte[256];
							bytes_read = in.read(buffer);
							// -1: the other side has closed its socket.
							if (bytes_read < 0) break;
							speaker.write(buffer, 0, bytes_read);

						} catch (IOException e) {
							Toast.makeText(getApplicationContext(), "Error",
									Toast.LENGTH_LONG).show();
						}
					}
					// The loop ends when status is cleared or the peer closes. In either case the
					// socket is closed here and the track is released in finally.
					receivingSocket.close();

				} catch (Exception e) {
					Log.e("VR", "SocketException");
				} finally {
					if (speaker != null) speaker.release();
				}

			}
		});
		receiveThread.start();
	}

	public void startSending(final Socket sendingSocket) {
		Thread sendThread = new Thread(new Runnable() {
			@Override
			public void run() {
				AudioRecord recorder = null;
				try {


					int bufSize = AudioRecord.getMinBufferSize(sampleRate,
							channelConfig, audioFormat);
					// Each read takes one minimum-size buffer of raw PCM, which is written and
					// flushed at once to keep latency low.
					byte[] buffer = new byte[bufSize];
					
					recorder = new AudioRecord(
							MediaRecorder.AudioSource.MIC, sampleRate,
							channelConfig, audioFormat,bufSize);

					recorder.startRecording();
					int bytes_read = 0;
					status = true;
					new BufferedInputStream(
							sendingSocket.getInputStream());
					BufferedOutputStream out = new BufferedOutputStream(
							sendingSocket.getOutputStream());

					while (status) {

						// A negative error code from read makes the write throw, which ends the
						// thread through the catch and releases the recorder.
						bytes_read = recorder.read(buffer, 0, buffer.length);
						out.write(buffer, 0, bytes_read);
						out.flush();
					}

					if (Util.DEBUG) Log.d("Calling call", "# Connected");
					sendingSocket.close();

				} catch (Exception e) {
					Log.e("VR", "SocketException");
				} finally {
					if (recorder != null) recorder.release();
				}

			}
		});
		sendThread.start();
	}
	public int getBestSampleRate() {
	    // Falls back to 44100 Hz. From API 17 on, the device's native output rate is used instead,
	    // for example "48000" becomes 48000.
	    int sampleRate = 44100;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        String frameRate = ((AudioManager)getSystemService(AUDIO_SERVICE)).getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
	        if(frameRate != null) sampleRate = Integer.parseInt(frameRate);
	    }
	    return sampleRate;
	}
	
}
