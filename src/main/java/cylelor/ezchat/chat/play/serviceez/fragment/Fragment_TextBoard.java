/*
 * Shows a board of short text posts with optional voice clips: it lists posts, lets a signed-in
 * user write and delete their own, and opens the author's profile for other users' posts. Posts
 * come from the constructor or from paged server requests. All loaded posts sit in al2, and
 * addItem2 moves them 20 at a time into subal2, which backs the list adapter, fetching the next
 * server page when a batch ends at the end of al2. Network calls run on daemon threads, which post
 * their view updates back through the shared handler. A pull-to-refresh and refreshList both
 * restart paging at page 1 and rebuild the adapter from an empty list.
 */
package cylelor.ezchat.chat.play.serviceez.fragment;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.activi.Activi_MemberDetail;
import cylelor.ezchat.chat.play.serviceez.helper.Helper_TextBoardList;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.inapp.view.View_InappOnce;
import cylelor.ezchat.chat.play.serviceez.outsidetool.JsonArraySort;
import cylelor.ezchat.chat.play.serviceez.popup.Dialog_SignUp;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_BoardRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_TextBoard extends Fragment {
	/**
	 * Holds the keys read here: an empty "mainid" is treated as not signed in, "idx" is the user
	 * id sent with each board request, and "board1indata" is the value saved at each refresh and
	 * sent with every page request.
	 */
	SharedPreferences prefs;
	Global_Data cg;
	/**
	 * Bound to the looper of the thread that builds the fragment; worker threads post their view
	 * updates through it.
	 */
	Handler handler = new Handler();
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	FrameLayout talk_loading;
	FrameLayout talkbox_none;
	
	ListView list_talk;
	Helper_TextBoardList tAdapter;
	/**
	 * True while a batch from addItem2 is pending, so the scroll listener starts no second batch.
	 */
	boolean mLockListView2;
	/**
	 * All posts loaded so far, sorted by "no"; pages fetched later are appended to its end.
	 */
	JSONArray al2;
	/**
	 * The posts handed to the adapter, always the first currentPage2 entries of al2 in the same
	 * order, so a list position is also an index into al2.
	 */
	JSONArray subal2;
	/**
	 * Counts the posts moved into subal2, not a page number; e.g. after two full batches it is 40.
	 */
	int currentPage2=0;	
	/**
	 * Server page last requested; set back to 1 on each refresh and raised by one before each
	 * further page fetch.
	 */
	int page2=1;
	ImageView talk_write;
	LinearLayout text_bottom;
	EditText et_textboard_article;
	Button et_textboard_commit;
	Button et_textboard_cancel;
	LinearLayout bt_record;
	
	LinearLayout box_notice;
	TextView tv_notice_chat;
	TextView title_notice_chat;
	/**
	 * Tracks whether the compose panel is visible so the write button can toggle it.
	 */
	boolean bottomOpen=false;
	
	/**
	 * Request code for the record screen, matched in onActivityResult.
	 */
	public static final int RECORD_DIALOG=9001;
	/**
	 * Posts to show first; restored from the "talks" argument when the fragment is rebuilt without
	 * them.
	 */
	JSONArray talkReturn;
	SwipeRefreshLayout swipeRefreshLayout2;
	
	public Fragment_TextBoard() {
	}
	
	public Fragment_TextBoard(JSONArray talks) {
		talkReturn=talks;
		// The arguments outlive this instance: the system hands them to the copy it rebuilds
		// through the no-arg constructor.
		Bundle args=new Bundle();
		args.putString("talks", talks.toString());
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.s_fragment_textboard, container, false);
		 prefs=PreferenceManager.getDefaultSharedPreferences(getActivity());
		 cg=(Global_Data)(getActivity().getApplication());
		
		talk_loading=(FrameLayout)rootView.findViewById(R.id.talk_loading);
		list_talk=(ListView)rootView.findViewById(R.id.list_talk);
		talkbox_none=(FrameLayout)rootView.findViewById(R.id.talkbox_none);
		
		box_notice=(LinearLayout)rootView.findViewById(R.id.box_notice);
		tv_notice_chat=(TextView)rootView.findViewById(R.id.tv_notice_chat);
		title_notice_chat=(TextView)rootView.findViewById(R.id.title_notice_chat);
		
		
		talk_write=(ImageView)rootView.findViewById(R.id.talk_write);
		text_bottom=(LinearLayout)rootView.findViewById(R.id.text_bottom);
		et_textboard_article=(EditText)rootView.findViewById(R.id.et_textboard_article);
		et_textboard_commit=(Button)rootView.findViewById(R.id.et_textboard_commit);
		et_textboard_cancel=(Button)rootView.findViewById(R.id.et_textboard_cancel);
		bt_record=(LinearLayout)rootView.findViewById(R.id.btn_record);
		bt_record.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Opens the record screen; its result comes back to onActivityResult under the
				// same request code.
				Intent intent = new Intent(getActivity(), Popup_BoardRecord.class);
				startActivityForResult(intent, RECORD_DIALOG);
				getActivity().overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
			}
		}
		);
		talk_write.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// With no stored "mainid" the write button opens sign-up instead of the compose
				// panel.
				if(prefs.getString("mainid", "").equals(""))
				{
					Intent intent = new Intent(getActivity(), Dialog_SignUp.class);
					startActivityForResult(intent, 0);
				}
				else
				{
					if(bottomOpen)
					{
						text_bottom.setVisibility(View.GONE);
						bottomOpen=false;
					}
					else
					{
						text_bottom.setVisibility(View.VISIBLE);
						bottomOpen=true;
					}
				}
			}
		}
		);
		et_textboard_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				text_bottom.setVisibility(View.GONE);
				bottomOpen=false;
			}
		}
		);
		// Consumes long clicks so the text field shows no context actions
		et_textboard_article.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		}
		
		);
		et_textboard_commit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Empty text only shows a prompt, and text over 200 characters is refused before
				// any request is made.
				if(et_textboard_article.getText().toString().length()>0)
				{
					if(et_textboard_article.getText().toString().length()>200)
					{
						Toast.makeText(getActivity(), "200자를 초과했습니다.", Toast.LENGTH_SHORT).show();
					}
					else
					{
						// Disabled so one tap yields one post. It is re-enabled after any server
						// answer, success or not, and after a failed request or reply.
						et_textboard_commit.setEnabled(false);
						Thread thread1=new Thread(new Runnable()
						{
							@Override
							public void run() {
								try
								{
									// The server checks the text first: "ok" goes on to posting,
									// "no" shows a banned-word notice and any other answer shows a
									// general error.
									String valcheck=httpRequest.checkWord( prefs.getString("idx", "") , et_textboard_article.getText().toString());
									JSONObject checkJson=new JSONObject(valcheck);
									String check_return=checkJson.getString("success");
									
									
									
									if(check_return.equals("ok"))
									{
										String voiceFileNameReal="";
										
										
										// A clip recorded through the record screen is uploaded
										// before the post, so the post can carry the file name the
										// server returns.
										if(voiceFile!=null)
										{
											String voiceFileName=voiceFile.getPath();
											// The name is the uri path after its last slash plus
											// ".mp3"; e.g. a path ending in "/rec42" gives
											// "rec42.mp3", of which the copy uses only the
											// extension.
											int lastIndex=voiceFileName.lastIndexOf('/');
											if(lastIndex!=-1)
											{
												String after=voiceFileName.substring(lastIndex+1);
												voiceFileName = after+".mp3";
											}
											// createCopyAndReturnRealPath stores the copy's path
											// in filePath, so the copy is deleted further down
											// whether or not the upload works.
											String destPath=createCopyAndReturnRealPath(voiceFile,voiceFileName);
											
											
											String voiceUploadReturn=httpRequest.uploadBoardVoice(destPath,  prefs.getString("idx", "") );
											
											Log.e("voiceResult",voiceUploadReturn);
											handler.post(new Runnable()
											{
												public void run()
												{
													if(getActivity()==null) return;
													Toast.makeText(getActivity(), "음성전송중 입니다.", Toast.LENGTH_SHORT).show();
												}
											}
											);
											// Only an "ok" reply yields a file name; otherwise
											// voiceFileNameReal stays empty and the post is sent
											// without a clip.
											JSONObject uplJson=new JSONObject(voiceUploadReturn);
											String uplresult=uplJson.getString("success");
											if(uplresult.toLowerCase().equals("ok"))
											{
												voiceFileNameReal=uplJson.getString("filename");
											}
											else
											{
												handler.post(new Runnable()
												{
													public void run()
													{
														if(getActivity()==null) return;
														Toast.makeText(getActivity(), "음성 전송에 실패했습니다", Toast.LENGTH_SHORT).show();
													}
												}
												);
											}
											File file=new File(filePath);
											if(file.exists())
											{
												file.delete();
											}
										}
										
										
										
										// The text is read again from the field, and the clip name
										// is empty when there was no clip or its upload failed.
										String room_submit=httpRequest.insertBoard1( prefs.getString("idx", "") , et_textboard_article.getText().toString() , voiceFileNameReal , 0 );
										if(room_submit!=null)
										{
											JSONObject objJson=new JSONObject(room_submit);
											String obj_return=objJson.getString("success").toLowerCase();
											if(obj_return.equals("ok"))
											{
												handler.post(new Runnable()
												{
													public void run()
													{
														// The user may have left the screen while the post was sent
														if(getActivity()==null) return;
														Toast.makeText(getActivity(), "작성이 완료 되었습니다.", Toast.LENGTH_SHORT).show();
														// refreshList reloads from page 1 so the new post
														// shows up; clearing voiceFile keeps the clip from
														// being attached to the next post.
														refreshList();
														et_textboard_article.setText("");
														voiceFile=null;
														text_bottom.setVisibility(View.GONE);
														bottomOpen=false;
													}
												}
												);
											}
											else if(obj_return.equals("over"))
											{
												String messagecheck=objJson.getString("resultmsg");
												if(messagecheck.equals("boardinserover"))
												{
													handler.post(new Runnable(){public void run(){
														if(getActivity()==null) return;
														Intent intent = new Intent(getActivity(), View_InappOnce.class);
														startActivity(intent);
														}});
												}
												
												
											}
											else
											{
												handler.post(new Runnable()
												{
													public void run()
													{
														if(getActivity()==null) return;
														Toast.makeText(getActivity(), "글등록에 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
													}
												}
												);
											}
										}
										else
										{
											if("OVER".equals(room_submit))
											{
												handler.post(new Runnable(){public void run(){
													if(getActivity()==null) return;
													Intent intent = new Intent(getActivity(), View_InappOnce.class);
													startActivity(intent);
												}});
											}
											else
											{
												handler.post(new Runnable()
												{
													public void run()
													{
														if(getActivity()==null) return;
														Toast.makeText(getActivity(), "글등록에 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
													}
												}
												);
											}
										}
									}
									else
									{
										if(check_return.equals("no"))
										{
											handler.post(new Runnable()
											{
												public void run()
												{
													if(getActivity()==null) return;
													Toast.makeText(getActivity(), "금칙어가 포함되어 있습니다.", Toast.LENGTH_SHORT).show();
												}
											}
											);
										}
										else
										{
											handler.post(new Runnable()
											{
												public void run()
												{
													if(getActivity()==null) return;
													Toast.makeText(getActivity(), "에러가 발생했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
												}
											}
											);
										}
									}
									
									// Reached after every answer handled in the try block, so the
									// button also comes back after a banned-word refusal.
									handler.post(new Runnable(){
										public void run()
										{
											et_textboard_commit.setEnabled(true);
										}
									});
								}
								catch(Exception ee)
								{
									ee.printStackTrace();
									handler.post(new Runnable(){
										public void run()
										{
											et_textboard_commit.setEnabled(true);
											if(getActivity()==null) return;
											Toast.makeText(getActivity(), "에러가 발생했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}
						);
						// Marked as a daemon, like every worker thread here, so it does not keep
						// the runtime alive on exit.
						thread1.setDaemon(true);
						thread1.start();
						
					}
				}
				else
				{
					Toast.makeText(getActivity(), "내용을 입력해 주세요.", Toast.LENGTH_SHORT).show();
				}
			}
		}
		);
		
		
		// Posts passed in through the constructor, or kept in the arguments of a rebuilt fragment,
		// are shown without a request. An empty array shows only the placeholder.
		try { if(talkReturn==null) talkReturn=new JSONArray(getArguments().getString("talks")); } catch(Exception e) { e.printStackTrace(); }
		if(talkReturn.length()>0)
		{
			// The initial posts are sorted by their "no" field, and paging starts with no posts
			// shown.
			al2=JsonArraySort.sort(talkReturn, "no");
			subal2=new JSONArray();
			currentPage2=0;
			
			tAdapter=new Helper_TextBoardList(getActivity(), subal2, prefs.getString("idx", ""));
			list_talk.setAdapter(tAdapter);
			// Checked again after sorting; a non-empty result starts the first batch of 20.
			if(al2.length()==0)
			{
				talkbox_none.setVisibility(View.VISIBLE);
			}
			else
			{
				talkbox_none.setVisibility(View.GONE);
				addItem2();
			}
		}
		else
		{
			talkbox_none.setVisibility(View.VISIBLE);
		}
		
		
		
		
		
		swipeRefreshLayout2 = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout2);
		swipeRefreshLayout2.setColorSchemeResources(android.R.color.white,
                                          android.R.color.white,
                                          android.R.color.white,
                                          android.R.color.white);
		
		// Reloads page 1 like refreshList, but on a null or non-ok reply or an exception it only
		// shows the placeholder and stops the spinner, leaving the posts already shown in place.
		swipeRefreshLayout2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh() {
				
				Thread threadForList=new Thread(new Runnable(){
					@Override
					public void run() {
						try
						{
							// Paging restarts at page 1, and the "board1indata" value saved here
							// is sent again by every later page fetch until the next refresh.
							page2=1;
							SharedPreferences.Editor editor1=prefs.edit();
							editor1.putString("board1indata", Global_Data.getNowIndata());
							editor1.commit();
							
							String talk_result=httpRequest.getBoardList1Page( prefs.getString("idx", "") ,"" + page2, prefs.getString("board1indata", ""));
							
							if(talk_result!=null)
							{
								JSONObject talkJson = new JSONObject(talk_result);
						        String success_check = talkJson.getString("success").toLowerCase();
						        if(success_check.equals("ok"))
						        {
						        	JSONArray trData=talkJson.getJSONArray("itemlist");
						        	// al2 is replaced on the worker thread before the posted
						        	// runnable rebuilds the adapter from it.
						        	al2=JsonArraySort.sort(trData, "no");
						        	handler.post(new Runnable(){
										@Override
										public void run() {
											if(al2.length()==0)
											{
												subal2=new JSONArray();
												currentPage2=0;
												
												//다시 어댑터 보내줌.. 내용 하나도 없게
												tAdapter=new Helper_TextBoardList(getActivity(), subal2, prefs.getString("idx", ""));
												list_talk.setAdapter(tAdapter);
												tAdapter.notifyDataSetChanged();
												talkbox_none.setVisibility(View.VISIBLE);
											}
											else
											{
												subal2=new JSONArray();
												currentPage2=0;
												
												
												// A fresh adapter over an empty subal2 replaces the
												// old one, then addItem2 fills it again from the
												// start of the new al2.
												tAdapter=new Helper_TextBoardList(getActivity(), subal2, prefs.getString("idx", ""));
												list_talk.setAdapter(tAdapter);
												addItem2();
												talkbox_none.setVisibility(View.GONE);
												tAdapter.notifyDataSetChanged();
											}
											// Every outcome, the failures below included, stops
											// the refresh spinner.
											swipeRefreshLayout2.setRefreshing(false);
										}
								});
					        }
					        else
					        {
					        	handler.post(new Runnable(){
									@Override
									public void run() {
										talkbox_none.setVisibility(View.VISIBLE);
										swipeRefreshLayout2.setRefreshing(false);
									}
								});
					        }
							}
							else
							{
								handler.post(new Runnable(){
									@Override
									public void run() {
										talkbox_none.setVisibility(View.VISIBLE);
										swipeRefreshLayout2.setRefreshing(false);
									}
								});
							}
							
						}
						catch(Exception ee)
						{
							ee.printStackTrace();
							handler.post(new Runnable(){
								@Override
								public void run() {
									talkbox_none.setVisibility(View.VISIBLE);
									swipeRefreshLayout2.setRefreshing(false);
								}
							});
						}
					}
				}
				);
				threadForList.setDaemon(true);
				threadForList.start();
			}
		}
		);
		
		Thread thr=new Thread(new Runnable(){
			@Override
			public void run() {
				// Fetches the board notice: a null reply, the reply "0" or a "success" other than
				// "ok" hides the notice box.
				final String crmResult=httpRequest.getBoardMent(prefs.getString("idx", ""));
				handler.post(new Runnable()
				{
					@Override
					public void run() {
						try
						{
							if(crmResult!=null && !crmResult.equals("0"))
							{
								
								JSONObject crmJason=new JSONObject(crmResult);
								String crmOb=crmJason.getString("success").toLowerCase();
								if(crmOb.equals("ok"))
								{
									// "<br>" tags in the notice become line breaks for the
									// TextView.
									String crm=crmJason.getString("boardment").replaceAll("<br>", "\n");
									box_notice.setVisibility(View.VISIBLE);
									tv_notice_chat.setText(crm);
								}
								else
								{
									box_notice.setVisibility(View.GONE);
								}
							}
							else
							{
								box_notice.setVisibility(View.GONE);
							}
						}
						catch(Exception ee)
						{
							// A reply that fails to parse leaves the notice box as the layout sets
							// it.
							ee.printStackTrace();
						}
					}
				});
				
			}
		}
		);
		thr.setDaemon(true);
		thr.start();
		
		list_talk.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				
				try
				{
				if(!prefs.getString("mainid", "").equals(""))
				{
					// position indexes subal2, the list the adapter shows.
					JSONObject stcont=subal2.getJSONObject(position);
					String buseridx=stcont.get("buseridx").toString();
					
					// Own posts offer deletion, other posts open the author's profile
					if(buseridx.equals( prefs.getString("idx", "") ))
					{
						AlertDialog dialog = createDialog(stcont  , position);
						dialog.show();
					}
					else
					{
						// The author's profile is requested, and only on an "ok" reply are its
						// fields passed as string extras to the member screen.
						String talk_return=httpRequest.getMemberInfo(stcont.get("buseridx").toString());
						JSONObject talkJson = new JSONObject(talk_return);
						String success_check = talkJson.getString("success").toLowerCase();
						if(success_check.equals("ok"))
						{
							Intent intent = new Intent(getActivity(), Activi_MemberDetail.class);
							intent.putExtra("idx", talkJson.get("useridx").toString());
							intent.putExtra("profile", talkJson.get("profile").toString());
							intent.putExtra("username", talkJson.get("username").toString());
							intent.putExtra("sex", talkJson.get("sex").toString());
							intent.putExtra("introduce", talkJson.get("introduce").toString());
							intent.putExtra("interestment", talkJson.get("interestment").toString());
							intent.putExtra("status", talkJson.get("status").toString());
							intent.putExtra("location", talkJson.get("location").toString());
							intent.putExtra("age", talkJson.get("age").toString());
							intent.putExtra("badge", talkJson.get("badge").toString());
							
							startActivity(intent);
						}
					}
				}
				else
				{
					// Guests tapping any post are sent to sign-up.
					Intent intent = new Intent(getActivity(), Dialog_SignUp.class);
					startActivityForResult(intent, 0);
				}
				}
				catch(Exception e){ e.printStackTrace(); }
			}
		}
		);
		list_talk.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int count = totalItemCount;
				// Fires once the last item is in view; e.g. with 20 items and 8 visible it fires
				// at a first visible index of 12 or more, and an empty list never fires it.
				if(firstVisibleItem>=count-visibleItemCount && count!=0)
				{
					if(!mLockListView2)
					{
						// When every loaded post is shown nothing more loads, so a server page
						// shorter than 20 posts ends paging until the next refresh.
						if(currentPage2==al2.length())
						{
							
						}
						else
						{
							addItem2();
						}
					}
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		}
		);
		return rootView;
	}

	/**
	 * Uri of the last recorded clip; set by the record screen's result and cleared after a
	 * successful post.
	 */
	Uri voiceFile;
	int voiceTime=0;
	/**
	 * Path of the latest private copy of the clip, set by createCopyAndReturnRealPath and deleted
	 * after the upload.
	 */
	String filePath;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==RECORD_DIALOG)
		{
			// Only result code 1 takes a clip; any other result keeps the previous one.
			if(resultCode==1)
			{
				voiceFile=(Uri)data.getParcelableExtra("record");
				voiceTime=data.getIntExtra("time", 0);
			}
		}
	}
	
	/**
	 * Reloads page 1 and rebuilds the adapter from the start; unlike the pull-to-refresh it
	 * empties the shown list on a null or non-ok reply, and it leaves the list unchanged when the
	 * request throws.
	 */
	public void refreshList()
	{
		Thread threadForList=new Thread(new Runnable(){
			@Override
			public void run() {
				try
				{
					page2=1;
					SharedPreferences.Editor editor1=prefs.edit();
					editor1.putString("board1indata", Global_Data.getNowIndata());
					editor1.commit();
					
					String talk_result=httpRequest.getBoardList1Page( prefs.getString("idx", "") ,"" + page2, prefs.getString("board1indata", ""));
					
					if(talk_result!=null)
					{
						JSONObject talkJson = new JSONObject(talk_result);
				        String success_check = talkJson.getString("success").toLowerCase();
				        if(success_check.equals("ok"))
				        {
				        	JSONArray trData=talkJson.getJSONArray("itemlist");
				        	// As in the pull-to-refresh, al2 is replaced before the posted rebuild
				        	// reads it.
				        	al2=JsonArraySort.sort(trData, "no");
				        	handler.post(new Runnable(){
								@Override
								public void run() {
									subal2=new JSONArray();
									currentPage2=0;
									
									tAdapter=new Helper_TextBoardList(getActivity(), subal2, prefs.getString("idx", ""));
									list_talk.setAdapter(tAdapter);
									if(al2.length()==0)
									{
										talkbox_none.setVisibility(View.VISIBLE);
										tAdapter.notifyDataSetChanged();
									}
									else
									{
										talkbox_none.setVisibility(View.GONE);
										addItem2();
									}
									swipeRefreshLayout2.setRefreshing(false);
								}
						});
			        }
			        else
			        {
			        	handler.post(new Runnable(){
							@Override
							public void run() {
								subal2=new JSONArray();
								currentPage2=0;
								
								tAdapter=new Helper_TextBoardList(getActivity(), subal2, prefs.getString("idx", ""));
								list_talk.setAdapter(tAdapter);
								tAdapter.notifyDataSetChanged();
								talkbox_none.setVisibility(View.VISIBLE);
							}
						});
			        }
					}
					else
					{
						handler.post(new Runnable(){
							@Override
							public void run() {
								subal2=new JSONArray();
								currentPage2=0;
								
								tAdapter=new Helper_TextBoardList(getActivity(), subal2, prefs.getString("idx", ""));
								list_talk.setAdapter(tAdapter);
								tAdapter.notifyDataSetChanged();
								talkbox_none.setVisibility(View.VISIBLE);
							}
						});
					}
					
				}
				catch(Exception ee)
				{
					ee.printStackTrace();
				}
			}
		}
		);
		threadForList.setDaemon(true);
		threadForList.start();
	}
	
	// Moves the next 20 loaded posts into the shown list after a short delay;
	// once all loaded posts are shown, the next server page is fetched.
	public void addItem2()
	{
		// The spinner and the lock are set at once, before the delayed batch, so scrolling during
		// the one-second wait starts no further batch.
		talk_loading.setVisibility(View.VISIBLE);
		mLockListView2=true;
		Runnable showNextBatch = new Runnable() 
		{
			public void run() 
			 {
				try
				{
					// For guests the batch opens sign-up instead once exactly 60 posts are shown;
					// batches grow by 20 and a short one ends paging, so a guest sees at most 60
					// posts.
					if( prefs.getString("mainid", "").equals("") )
					{
						if(currentPage2==60)
						{
							Intent intent = new Intent(getActivity(), Dialog_SignUp.class);
							startActivityForResult(intent, 0);
							mLockListView2=false;
							talk_loading.setVisibility(View.GONE);
						}
						else
						{
							int cpage_t=currentPage2;
							int plus_cnt=0;
							// Copies up to 20 posts from al2, starting at currentPage2; e.g. with
							// 45 loaded and 40 shown only 5 are copied and plus_cnt is 5.
							for(int k=cpage_t;k<cpage_t+20;k++)
							{
								if(k<al2.length())
								{
									subal2.put(al2.get(k));
									plus_cnt++;
								}
							}
							
							currentPage2=currentPage2+plus_cnt;
							
							 // The next page is fetched only when the batch ends exactly at the
							 // end of al2 on a multiple of 20: e.g. 40 shown of 40 loaded fetches
							 // the next page, while 45 of 45 does not.
							 if(currentPage2%20==0 &&  (currentPage2==al2.length()))
							  {
								page2++;
								 
								 Thread threadForList=new Thread(new Runnable(){
									@Override
									public void run() {
										try
										{
											String talk_result=httpRequest.getBoardList1Page( prefs.getString("idx", "") ,"" + page2, prefs.getString("board1indata", ""));
											JSONObject talkJson = new JSONObject(talk_result);
									        String success_check = talkJson.getString("success").toLowerCase();
									        if(success_check.equals("ok"))
									        {
									        	JSONArray trData=talkJson.getJSONArray("itemlist");
									        	JSONArray trSort=JsonArraySort.sort(trData, "no");
									        	
									        	if(trSort.length()>0)
									        	{
										        	for(int k=0;k<trSort.length();k++)
										        	{
										        		// Fetched posts only join al2; they reach the list
										        		// with the next batch that scrolling starts.
										        		al2.put(trSort.get(k));
										        	}
									        	}
									        }
										}
										catch(Exception ee)
										{
											ee.printStackTrace();
										}
										finally
										{
											// A failed request or reply still ends the batch, as a fetched one does.
											handler.post(new Runnable(){
												@Override
												public void run() {
													tAdapter.notifyDataSetChanged();
													mLockListView2=false;
													talk_loading.setVisibility(View.GONE);
												}
											});
										}
									}
								}
								);
								threadForList.setDaemon(true);
								threadForList.start();
							  }
							  else
							  {
								  tAdapter.notifyDataSetChanged();
								  mLockListView2=false;
								  talk_loading.setVisibility(View.GONE);
							  }
						}
					}
					else
					{
						// Signed-in users page in the same way with no limit.
						int cpage_t=currentPage2;
						int plus_cnt=0;
						for(int k=cpage_t;k<cpage_t+20;k++)
						{
							if(k<al2.length())
							{
								subal2.put(al2.get(k));
								plus_cnt++;
							}
						}
						
						currentPage2=currentPage2+plus_cnt;

						
						 if(currentPage2%20==0 && (currentPage2==al2.length()))
						{
							 page2++;
							 
							 Thread threadForList=new Thread(new Runnable(){
								@Override
								public void run() {
									try
									{
										String talk_result=httpRequest.getBoardList1Page( prefs.getString("idx", "") ,"" + page2, prefs.getString("board1indata", ""));
										JSONObject talkJson = new JSONObject(talk_result);
								        String success_check = talkJson.getString("success").toLowerCase();
								        if(success_check.equals("ok"))
								        {
								        	JSONArray trData=talkJson.getJSONArray("itemlist");
								        	JSONArray trSort=JsonArraySort.sort(trData, "no");
								        	
								        	if(trSort.length()>0)
								        	{
									        	for(int k=0;k<trSort.length();k++)
									        	{
									        		al2.put(trSort.get(k));
									        	}
								        	}
								        }
									}
									catch(Exception ee)
									{
										ee.printStackTrace();
									}
									finally
									{
										// A failed request or reply still ends the batch, as a fetched one does.
										handler.post(new Runnable(){
											@Override
											public void run() {
												tAdapter.notifyDataSetChanged();
												mLockListView2=false;
												talk_loading.setVisibility(View.GONE);
											}
										});
									}
								}
							}
							);
							threadForList.setDaemon(true);
							threadForList.start();
						}
						  else
						  {
							  tAdapter.notifyDataSetChanged();
							  mLockListView2=false;
							  talk_loading.setVisibility(View.GONE);
						  }
					}
				}
				catch(Exception ee)
				{
					ee.printStackTrace();
				}
			}
		};

		// The batch runs one second later on the handler's thread, which holds the lock for that
		// time.
		handler.postDelayed(showNextBatch, 1000);
	}
	
	// Copies the content at the uri into the app data directory and returns the copy's path
	public String createCopyAndReturnRealPath(Uri uri, String path) {
	    ContentResolver contentResolver = getActivity().getContentResolver();
	    if ( contentResolver == null )
	        return null;

	    // The copy is named after the current time in milliseconds plus the extension after the
	    // last dot of path, e.g. "<dataDir>/<millis>.mp3" for "rec42.mp3".
	    String filePrefix = getActivity().getApplicationInfo().dataDir + File.separator
	            + System.currentTimeMillis();
	    String fileExt = path.substring(path.lastIndexOf(".")+1);
	    File file = new File(filePrefix + "." + fileExt);
	    // filePath is set before copying, so it names the target even when the copy fails and null
	    // is returned.
	    filePath=filePrefix + "." + fileExt;
	    try {
	        InputStream inputStream = contentResolver.openInputStream(uri);
	        if ( inputStream == null )
	            return null;
	        OutputStream outputStream = new FileOutputStream(file);
	        byte[] buf = new byte[1024];

	        int len;

	        // Copies in 1 KB chunks until read reports no more bytes.
	        while((len = inputStream.read(buf)) > 0) {
	            outputStream.write(buf, 0, len);
	        }
	        outputStream.close();
	        inputStream.close();

	    } catch (IOException ignore) {
	        return null;
	    }
	    return file.getAbsolutePath();
	}
	
	/**
	 * Builds the confirmation for deleting one of the user's own posts: confirming deletes it on
	 * the server by its "boardidx", and cancelling only closes the dialog.
	 */
	private AlertDialog createDialog(final JSONObject boardItem  ,  final int position) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("알림");
		builder.setMessage("글을 삭제하시겠습니까?");
		// Not cancelable, so only its two buttons close it.
		builder.setCancelable(false);
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Thread thr=new Thread(new Runnable(){
					@Override
					public void run() {
						try
						{
							String up_return=httpRequest.delBoard1( prefs.getString("idx", "") , boardItem.get("boardidx").toString() );
							JSONObject resultJson=new JSONObject(up_return);
							final String success=resultJson.getString("success").toLowerCase();
							
							handler.post(new Runnable(){
								@Override
								public void run() {
									try
									{
										if(success.equals("ok"))
										{
											Toast.makeText(getActivity(), "글 삭제를 완료 했습니다.", Toast.LENGTH_SHORT).show();
											// position came from subal2, which mirrors the start
											// of al2, so the same post is removed; the shown list
											// is then rebuilt from the first post.
											al2.remove(position);
											subal2=new JSONArray();
											currentPage2=0;
											tAdapter=new Helper_TextBoardList(getActivity(), subal2, prefs.getString("idx", ""));
											list_talk.setAdapter(tAdapter);
											
											if(al2.length()==0)
											{
												talkbox_none.setVisibility(View.VISIBLE);
											}
											else
											{
												talkbox_none.setVisibility(View.GONE);
												addItem2();
											}
										}
										else
										{
											// A non-ok reply leaves both lists unchanged.
											Toast.makeText(getActivity(), "글 삭제가 실패 했습니다.", Toast.LENGTH_SHORT).show();
										}
									}
									catch(Exception ee)
									{
										ee.printStackTrace();
									}
								}
							}
							);
						 }
						catch(Exception ee)
						{
							ee.printStackTrace();
						}
					}
				}
				);
				thr.setDaemon(true);
				thr.start();
			}
		}); 
		
		builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		return builder.create();
	} 
	
}
