package com.tortavia.ims.tabactivity;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavia.ims.R;
import com.tortavia.ims.bean.CallerDetails;
import com.tortavia.ims.bean.ContactDetails;
import com.tortavia.ims.bean.MessageDetails;
import com.tortavia.ims.dao.DatabaseHelper;
import com.tortavia.ims.util.Constant;
import com.tortavia.ims.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class AllMessagesActivity extends Activity{
	
	private ListView mListView;
	ArrayList<MessageDetails> messageList= new ArrayList<MessageDetails>();
	MessageAdapter adapter=null;
	MessageDetails messageDetails=null;
	private float x1;
    private float x2;
    static final int CUSTOM_DIALOG_ID1 = 1;
    static final int MIN_DISTANCE = 150;
    Dialog dialog=null;
	NotificationManager mNotificationManager;
    int count=0;
    int backButtonCount;
    DatabaseHelper databaseHelper ;
    ListView listView_Actions;
    ArrayAdapter<String> actionsAdapter;
    ArrayList<String> actionsArrayList;
    String autoDeleteNotificationValue=null;
    Date dt=new Date();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_messages_layout);
		 mListView =(ListView)findViewById(R.id.listview);
		 try{
		 mListView.setOnTouchListener(new View.OnTouchListener(){

			        @Override
			        public boolean onTouch(View v, MotionEvent event) {
			        	messageDetails=(MessageDetails)  mListView .getSelectedItem();
			        	 if(messageDetails!=null)
		            	 {
			        		Toast.makeText(getApplicationContext(), "Right to Left swipe", Toast.LENGTH_SHORT).show();
		            	 }
			    		  
			          switch (event.getAction()) {
			    			case MotionEvent.ACTION_DOWN: {
			    				x1 = event.getX();
			    				break;
			    			}
			    			case MotionEvent.ACTION_UP: {
			    				x2 = event.getX();
			    				float deltaX = x2 - x1;
			    				break;
			    			}
			    			}
			          
			            return false;
			        }
			        
			    });
		 mListView.setOnItemClickListener(new OnItemClickListener() {
			 
			 public void onItemClick(AdapterView<?> a, View v,int position, long id) {
				 messageDetails=(MessageDetails) mListView.getItemAtPosition(position); 
				 Util.HOME_DONT_CHANGE=true;
				  Intent intent =null;
				  intent=Util.viewMessages(getApplicationContext(), messageDetails,AllMessagesActivity.this);
				 if(intent!=null)
				 startActivity(intent);
				  mNotificationManager.cancelAll();
			 }
		 });
		 mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		 adapter= new MessageAdapter(this, messageList);
	    	mListView.setAdapter(adapter);	
	    	databaseHelper =new DatabaseHelper(getApplicationContext());
	    	autoDeleteNotificationValue=databaseHelper.getPropertyValue(Constant.AUTO_DELETE_NOTIFICATION);
	    	messageList.addAll(databaseHelper.getAllGroupedCallDetails());
	    	this.removeExpiredMessages();
			adapter.notifyDataSetChanged();
			actionsArrayList= new ArrayList<String>();
			actionsArrayList.add("Delete all messages");
			actionsArrayList.add("Copy number");
		}catch (Exception e) {
			if(Util.DEBUG)
				Toast.makeText(getApplicationContext(),Util.getErrorStr(e), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getApplicationContext(),"Error occur", Toast.LENGTH_LONG).show();
		}
	}
	protected void removeExpiredMessages(){
		for (Iterator<MessageDetails> it = messageList.iterator(); it.hasNext();) {
			if (this.isExpire(it.next())) it.remove();
		}
	   }
	 private boolean isExpire(MessageDetails messageDetails){
	    	boolean isExpired=false;
	    	if(messageDetails.getExpireDuration()!=0 && "true".equals(autoDeleteNotificationValue)){
	    		long ltime=messageDetails.getMessageCreatedOn().getTime()+messageDetails.getExpireDuration()*24*60*60* 1000;
	         	Date expireDate=new Date(ltime);
	         	if(dt.after(expireDate) && "true".equals(autoDeleteNotificationValue)){
	         		isExpired=true;
	         		databaseHelper.removeMessage(messageDetails.getMessageId());
	         }
	    	}
         	return isExpired;
	    	
	    }

	    
    
	  @Override
		protected Dialog onCreateDialog(int id) {
		  switch (id) {
		case CUSTOM_DIALOG_ID1:
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.setContentView(R.layout.list_actions);
			listView_Actions = (ListView) dialog
					.findViewById(R.id.listView_Actions);
			
			listView_Actions.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					String action = (String) listView_Actions.getItemAtPosition(position);
					if("Copy number".equals(action)){
						 Util.copyToClipboard(getApplicationContext(), messageDetails.getCallerPhoneNo());
							Toast.makeText(getApplicationContext(), "Number copied",Toast.LENGTH_LONG).show();
					}else if("Delete all messages".equals(action)){
						databaseHelper.removeMessageByNo( messageDetails.getCallerPhoneNo());
						Toast.makeText(getApplicationContext(), "All messages has been deleted",Toast.LENGTH_LONG).show();
						adapter.notifyDataSetChanged();
					}
					dialog.cancel();
				}
			});
			break;
		default:
			break;
		}
		  
		  return dialog;
		}
	
    public class ListActionAdapter extends ArrayAdapter<String> {
        public ListActionAdapter(Context context, int textViewResourceId,
        		 ArrayList<String> actionsArrayList) {
            super(context, textViewResourceId, actionsArrayList);
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.list_action_item, null);
            TextView lblContactAction = (TextView) v
                    .findViewById(R.id.txtContactAction);

                    lblContactAction.append(actionsArrayList.get(position));


            return v;
        }
    }
		
		public void refreshContent(){
			messageList.clear();
	    	messageList.addAll(databaseHelper.getAllGroupedCallDetails());
	    	this.removeExpiredMessages();
			adapter.notifyDataSetChanged();
		}
	    public class MessageAdapter extends ArrayAdapter<MessageDetails> {
	        public MessageAdapter(Context context, ArrayList<MessageDetails> messageDetailsList) {
	            super(context, 0, messageDetailsList);
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	try{
	            // Get the data item for this position
	        	
	        	MessageDetails messageDetails = getItem(position);
	            // Check if an existing view is being reused, otherwise inflate the view
	            if (convertView == null) {
	                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_call_details, parent, false);
	            }
	            // Lookup view for data population
	            TextView lineOne = (TextView) convertView.findViewById(R.id.lineOne);
	            TextView lineTwo = (TextView) convertView.findViewById(R.id.lineTwo);
	            TextView lineOneTime = (TextView) convertView.findViewById(R.id.lineOneTime);
	            TextView lineTwoUnread = (TextView) convertView.findViewById(R.id.lineTwoUnread);
	            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.unReadBackground);
	            if(!messageDetails.isTransposed() && !"You removed from the group".equals(messageDetails.getMessage().trim())){
	            	 if(messageDetails.getMessage().startsWith("IMAGE#")){
	            		 messageDetails.setMessage(Util.getEmojiByUnicode(0x1F4F7)+" Image");
		                }
		                else if(messageDetails.getMessage().startsWith("VIDEO#")){
		                	messageDetails.setMessage(Util.getEmojiByUnicode(0x1F4F9)+" Video");
		                }
	            	  if (messageDetails.getCallerName() == null || "".equals(messageDetails.getCallerName()) || messageDetails.getNo().equals(messageDetails.getCallerName())) {
	  	                CallerDetails callerDetails= databaseHelper.getCallerByLocation(messageDetails.getNo());
	  	                if(callerDetails!=null)
	  	                messageDetails.setCallerName(callerDetails.getCallerName()+" ["+messageDetails.getNo()+"]");
	  	            }
	            	  //For IMS Bot opened in a group
		                 if("Y".equals(messageDetails.getIsGroupMessage()) && messageDetails.getSentToGroupBy()!=null && messageDetails.getSentToGroupBy().startsWith("#")){
		                	 CallerDetails callerDetails= databaseHelper.getCallerByPhoneNo(messageDetails.getSentToGroupBy());
		                	 if(callerDetails!=null){
		                		 messageDetails.setSentToGroupBy(callerDetails.getCallerName());
		                	 }
		                 }
	            	  //for group
		                if ("Y".equals(messageDetails.getIsGroupMessage()) && !messageDetails.isMe() && !"G".equals(messageDetails.getMessageType()) && !"N".equals(messageDetails.getMessageType()) && !"ON".equals(messageDetails.getMessageType())) {
		                	if(messageDetails.getSentToGroupBy()!=null){
		                	 messageDetails.setMessage(messageDetails.getSentToGroupBy()+" : "+messageDetails.getMessage());
		                	}else{
		                     messageDetails.setMessage(messageDetails.getSentToGroupByName()+" : "+messageDetails.getMessage());
		                	}
		                }
		                if( "N".equals(messageDetails.getMessageType()) || "ON".equals(messageDetails.getMessageType())){
		                	 if(messageDetails.getFromNo().equals(Util.getIMSNo())){
		                		 messageDetails.setMessage("You "+messageDetails.getMessage());
		                	 }else if(!"Y".equals(messageDetails.getIsGroupMessage())){
		                    messageDetails.setMessage(messageDetails.getCallerName()+" "+messageDetails.getMessage());
		                	 }
		                     
		                     else if("Y".equals(messageDetails.getIsGroupMessage())){
		                    	 if(messageDetails.getSentToGroupBy()!=null)
		                    		 messageDetails.setMessage(messageDetails.getSentToGroupBy()+" "+messageDetails.getMessage());
		                    		 else
		                    	 messageDetails.setMessage(messageDetails.getSentToGroupByName()+" "+messageDetails.getMessage());
		                     }
		                	 if("Y".equals(messageDetails.getIsGroupMessage()) && messageDetails.getMessage().indexOf("#",3)!=-1){
		                			String desPhoneNo=null; 
		                			if(messageDetails.getMessage().indexOf(" ",messageDetails.getMessage().indexOf("#",3))!=-1)
		                			desPhoneNo=messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("#",3), messageDetails.getMessage().indexOf(" ",messageDetails.getMessage().indexOf("#",3)));
		                			else
		                				desPhoneNo=messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("#",3),messageDetails.getMessage().length());
		                			if(desPhoneNo!=null){
		                				 if(desPhoneNo.equals(Util.getIMSNo())){
		                					 messageDetails.setMessage( messageDetails.getMessage().replace(desPhoneNo, "you"));
		                				 }else{
		                					 CallerDetails callerDetails=databaseHelper.getCallerByPhoneNo(desPhoneNo);
		      		                	 if(callerDetails!=null)
		      		                		 messageDetails.setMessage( messageDetails.getMessage().replace(desPhoneNo, callerDetails.getCallerName()));	
		                				 }
		                			}
		                		 }
		                     
		                }
		                
		                
		               

	            	messageDetails.setUnread(databaseHelper.getUnreadMessageCount(messageDetails.getNo()));
	            	messageDetails.setTransposed(true);
	            	messageDetails.setMessage(Util.removeHTML(messageDetails.getMessage()));
	            }
        	 lineTwo.setText(Html.fromHtml(messageDetails.getMessage()));
            if (messageDetails.getUnread() > 0)
                lineTwo.setTypeface(null, Typeface.BOLD);
            else
                lineTwo.setTypeface(null, Typeface.NORMAL);
          
            // Populate the data into the template view using the data object
            
            if (messageDetails.getCallerName() != null && !"".equals(messageDetails.getCallerName()))
                lineOne.setText(messageDetails.getCallerName());
            else
                lineOne.setText(Util.transformName(messageDetails.getNo()));

           lineOneTime.setText(messageDetails.getStrCreatedOn());
            ImageView lineTwoStatus=(ImageView) convertView.findViewById(R.id.lineTwoStatus);
            lineTwoStatus.setVisibility(View.VISIBLE);
            if ("O".equals(messageDetails.getMessageType()) || "ON".equals(messageDetails.getMessageType())) {
            	 lineTwoStatus.setImageResource(R.drawable.blank);
                if ("N".equals(messageDetails.getStatus()))           		
                	 lineTwoStatus.setImageResource(R.drawable.initiate);
                else if ("S".equals(messageDetails.getStatus()))  
                	 lineTwoStatus.setImageResource(R.drawable.sent);
                else if ("D".equals(messageDetails.getStatus()))  
                	 lineTwoStatus.setImageResource(R.drawable.delivered);
                else if ("R".equals(messageDetails.getStatus()))  
                	 lineTwoStatus.setImageResource(R.drawable.read);
                
            } else {
            	lineTwoStatus.setVisibility(View.GONE);
            }
            
            if (messageDetails.getUnread() == 0) {
                layout.setVisibility(View.INVISIBLE);
            }else {
                lineTwoUnread.setText(messageDetails.getUnread() + "");
                layout.setVisibility(View.VISIBLE);
            }
	           
           
            ImageView contactPhotoView = (ImageView) convertView.findViewById(R.id.calledContactPhoto);
           
	            if (messageDetails.getCallerPic()!= null && messageDetails.getCallerImage() == null) {
	                try {
	                    byte[] decodedString = Base64.decode(messageDetails.getCallerPic().getBytes(),Base64.URL_SAFE);
	                    if (decodedString != null) {
	                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
	                        messageDetails.setCallerImage(decodedByte);
	                    }
	                } catch (Exception e) {
	                }
	            }
	        	if( "#IMS".equals(messageDetails.getNo())){
					 Bitmap smallImage = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ims1);
					 messageDetails.setCallerImage(smallImage);
				 }else if( "#INFO".equals(messageDetails.getNo())){
					 Bitmap smallImage = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.info);
					 messageDetails.setCallerImage(smallImage);
				 }else if( "#NEWS".equals(messageDetails.getNo())){
					 Bitmap smallImage = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.news);
					 messageDetails.setCallerImage(smallImage);
				 }else if( "#ALERT".equals(messageDetails.getNo())){
					 Bitmap smallImage = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.alert);
					 messageDetails.setCallerImage(smallImage);
				 }else if( "#BIRTHDAY".equals(messageDetails.getNo())){
					 Bitmap smallImage = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.birthday1);
					 messageDetails.setCallerImage(smallImage);
				 }
				else if (messageDetails.getCallerImage() == null) {
						Bitmap smallImage =BitmapFactory.decodeResource(getApplicationContext().getResources(),
								  (Constant.IMS_GROUP.equals(messageDetails.getCallerType())) ? Util.getGroupId()[count] : (Util.getId()[count]));
						messageDetails.setCallerImage(smallImage);
					}

				contactPhotoView.setImageBitmap(Util.getCroppedBitmap(messageDetails.getCallerImage()));

				contactPhotoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = null;
						if ("#IMS".equals(messageDetails.getNo())
								|| "#INFO".equals(messageDetails.getNo())
								|| "#NEWS".equals(messageDetails.getNo())
								|| "#ALERT".equals(messageDetails.getNo())
								|| "#BIRTHDAY".equals(messageDetails.getNo())) {
						} else {
							intent = Util.addCaller( getApplicationContext(), messageDetails,AllMessagesActivity.this);
							if (intent != null)
								startActivity(intent);
						}
					}
				});

				count++;
				if(count>(Util.getId().length)-1)
					count=0;
				if (messageDetails.getCallerImage() == null && messageDetails.getCallerPhoneNo()!=null && !"".equals(messageDetails.getCallerPhoneNo())) {
					ContactDetails contactDetails=Util.getContactDisplayNameByNumber(getContext(), messageDetails.getCallerPhoneNo());
					if(contactDetails!=null){
						Bitmap smallImage =Util.queryContactImage(getApplicationContext(),contactDetails.getContactPhotoId());
						if(smallImage==null)
							smallImage = BitmapFactory.decodeResource(getApplicationContext().getResources(),(Util.getId()[count]));
						messageDetails.setCallerImage(smallImage);
					}else{
						Bitmap smallImage =BitmapFactory.decodeResource(getApplicationContext().getResources(),(Util.getId()[count]));
						messageDetails.setCallerImage(smallImage);
					}
				}

			}catch (Exception e) {
			}
			return convertView;
		}
	    }
	    
	   	  
		
   	  public void onBackPressed() {
		  Intent intent=null;
		  if(backButtonCount >=1){
			  intent = new Intent(Intent.ACTION_MAIN);
			  intent.addCategory(Intent.CATEGORY_HOME);
			  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  startActivity(intent);
			  backButtonCount=0;
		  }else{
			  Toast.makeText(this, "Press the back button once again to close the application.", Toast.LENGTH_SHORT).show();
			  backButtonCount++;
		  }
		}
}
