/*
 * Lets the user write a board post with a title, a body, an optional cropped photo and an optional
 * voice recording, then submits it to the server. A photo comes from showSelectDialog, through the
 * album or camera, into the crop library. onActivityResult then copies the cropped image into the
 * app's data directory and keeps its path in absolutePath. A voice recording comes back from
 * Popup_BoardRecord as voiceFile and voiceTime. Submitting runs on a worker thread in this order:
 * word check, photo upload, voice upload, post insert. Every UI change is posted back through
 * handler, and filePath names the latest temporary copy to delete.
 */
package cylelor.ezchat.chat.play.serviceez.activi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cylelor.ezchat.chat.play.serviceez.Global_Data;
import cylelor.ezchat.chat.play.serviceez.R;
import cylelor.ezchat.chat.play.serviceez.http.HttpRequestResponse;
import cylelor.ezchat.chat.play.serviceez.inapp.view.View_InappOnce;
import cylelor.ezchat.chat.play.serviceez.popup.Popup_BoardRecord;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Activi_PhotoBoardWrite extends Activity {
	ProgressDialog proDial;
	HttpRequestResponse httpRequest = new HttpRequestResponse();
	/**
	 * Created during field initialisation on the UI thread, so runnables posted from the worker
	 * threads run on the main thread where views may be touched.
	 */
	Handler handler = new Handler();
	Intent intent;
	SharedPreferences sharedPref;
	Global_Data cg;
	
	private String contentString = "";
	Uri mImageCaptureUri = null;
	
	/**
	 * Uri returned by the recorder popup under the "record" extra; null means the post has no
	 * recording.
	 */
	Uri voiceFile;

	ImageView bt_record;
	TextView boardnovoice;
	
	ImageView boardphotoimage;
	TextView boardnoimage;
	
    ImageView boardimage;
    /**
     * MediaStore row created just before the camera launches; the camera writes the full photo
     * here and the camera branch of onActivityResult crops from it.
     */
    Uri imageUri;

    Pattern ps = Pattern.compile("^[ㄱ-ㅣ가-힣]+$");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.s_motion_photoboardwrite);
        // FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent-apps
        // list.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        cg = (Global_Data) this.getApplication();
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		et_boardtitle = (EditText) findViewById(R.id.et_boardtitle);
		et_boardarticle = (EditText) findViewById(R.id.et_boardarticle);

        // Returning true marks the long press as handled, so the default text selection and
        // copy/paste action menu does not open on either field.
        et_boardtitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                return true;
            }
        });

        et_boardarticle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                return true;
            }
        });


        boardimage = (ImageView)findViewById(R.id.boardimage);
        boardphotoimage = (ImageView)findViewById(R.id.boardphotoimage);

        // Tapping the preview drops the chosen photo: with absolutePath empty, the submit thread
        // skips the photo upload, and the views return to the no-photo state.
        boardimage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                absolutePath = "";
                boardnoimage.setText("사진 없음");
                boardimage.setVisibility(View.INVISIBLE);
                boardphotoimage.setVisibility(View.VISIBLE);

            }
        });

        boardnoimage = (TextView)findViewById(R.id.boardnoimage);

        boardphotoimage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                showSelectDialog();

            }
        });
		
		boardnovoice = (TextView) findViewById(R.id.boardnovoice);
		bt_record = (ImageView) findViewById(R.id.btn_record);
		bt_record.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label text doubles as the recording state: "녹음 없음" opens the recorder, "녹음
				// 있음" discards the recording and resets the label.
				if (boardnovoice.getText().equals("녹음 없음") == true) {
					Intent intent = new Intent(Activi_PhotoBoardWrite.this, Popup_BoardRecord.class);
					startActivityForResult(intent, RECORD_DIALOG);
					overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
				} else if (boardnovoice.getText().equals("녹음 있음") == true) {
					voiceFile = null;
					voiceTime = 0;
					boardnovoice.setText("녹음 없음");
				}
			}
		});

		write_ok = (Button) findViewById(R.id.write_ok);
		write_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only empty fields are rejected; a title or body of spaces passes this check and
				// is left to the server.
				if (et_boardtitle.getText().toString().length() <= 0) {
					Toast.makeText(Activi_PhotoBoardWrite.this, "제목을 입력해 주세요.", Toast.LENGTH_SHORT).show();
				} else if (et_boardarticle.getText().toString().length() <= 0) {
					Toast.makeText(Activi_PhotoBoardWrite.this, "내용을 입력해 주세요.", Toast.LENGTH_SHORT).show();
				} else {
					// Disabled to stop double submission; the posted runnable at the end of the
					// worker re-enables it on every path.
					write_ok.setEnabled(false);
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// The server checks title and body joined by one space; "ok"
								// continues, "no" means a forbidden word was found, anything else
								// is a generic error.
								String checkResult = httpRequest.checkWord(sharedPref.getString("idx", ""), et_boardtitle.getText().toString() + " " + et_boardarticle.getText().toString());
								JSONObject obj = new JSONObject(checkResult);
								String checkSuccess = obj.getString("success");
								if (checkSuccess.equals("ok") == true) {
									// 사진업로드
									String photoPath = "";
									// The photo is uploaded only when a crop produced a local
									// copy.
									if (absolutePath != null && !absolutePath.equals("")) {
										String photoResult = httpRequest.uploadBoardFile(absolutePath, sharedPref.getString("idx", ""));
										Log.e("img", photoResult);
										handler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(Activi_PhotoBoardWrite.this, "이미지전송중 입니다.", Toast.LENGTH_SHORT).show();
											}
										});
										JSONObject imgobj = new JSONObject(photoResult);
										// Lower-cased so "OK" also counts; on any other value
										// photoPath stays empty and the post is still inserted
										// without a photo.
										String result_success = imgobj.getString("success").toLowerCase();
										if (result_success.equals("ok") == true) {
											photoPath = imgobj.getString("filename");
										}

										// filePath still names the photo copy here, because the
										// voice copy is only made further down, so this deletes
										// the temporary photo after upload.
										File file = new File(filePath);
										if (file.exists() == true) {
											file.delete();
										}
									}

									// 음성업로드
									String voicePath = "";
									if (voiceFile != null) {
										// The extension only steers the temp file name in
										// createCopyAndReturnRealPath: ".../abc" becomes
										// "abc.mp3", so the copy is saved as "<millis>.mp3".
										String fileName = voiceFile.getPath();
										int savedIndex = fileName.lastIndexOf('/');
										if (savedIndex != -1) {
											fileName = fileName.substring(savedIndex + 1);
											fileName = fileName + ".mp3";
										}

										// Copying re-points filePath to the voice copy, which the
										// delete below then removes.
										String voiceFilePath = createCopyAndReturnRealPath(voiceFile, fileName);
										String voiceResult = httpRequest.uploadBoardVoice(voiceFilePath, sharedPref.getString("idx", ""));
										Log.e("voiceResult", voiceResult);
										handler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(Activi_PhotoBoardWrite.this, "음성전송중 입니다.", Toast.LENGTH_SHORT).show();
											}
										});
										JSONObject voiceObj = new JSONObject(voiceResult);
										String result_success = voiceObj.getString("success").toLowerCase();
										if (result_success.equals("ok") == true) {
											voicePath = voiceObj.getString("filename");
										} else {
											handler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(Activi_PhotoBoardWrite.this, "음성 전송에 실패했습니다", Toast.LENGTH_SHORT).show();
												}
											});
										}

										File file = new File(filePath);
										if (file.exists() == true) {
											file.delete();
										}
									}
									
									// Empty strings for photoPath or voicePath tell the server
									// there is no attachment; voiceTime is 0 when nothing was
									// recorded.
									String insertResult = httpRequest.insertBoard(sharedPref.getString("idx", ""), et_boardtitle.getText().toString(), et_boardarticle.getText().toString(), photoPath, voicePath, voiceTime);
									if (insertResult != null) {
										JSONObject obj2 = new JSONObject(insertResult);
										String resultSuccess = obj2.getString("success").toLowerCase();
										if (resultSuccess.equals("ok") == true) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(Activi_PhotoBoardWrite.this, "작성이 완료 되었습니다.", Toast.LENGTH_SHORT).show();
													setResult(1001);
													finish();
												}
											});
										} else if (resultSuccess.equals("over") == true) {
											String overMsg = obj2.getString("resultmsg");
											if (overMsg.equals("boardinserover") == true) {
												handler.post(new Runnable() {
													@Override
													public void run() {
														Intent intent = new Intent(Activi_PhotoBoardWrite.this, View_InappOnce.class);
														startActivity(intent);
													}
												});
											}
										} else {
											handler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(Activi_PhotoBoardWrite.this, "글등록에 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
													write_ok.setEnabled(true);
												}
											});
										}
									} else {
										handler.post(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(Activi_PhotoBoardWrite.this, "글등록에 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
												write_ok.setEnabled(true);
											}
										});
									}
								} else if (checkSuccess.equals("no") == true) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(Activi_PhotoBoardWrite.this, "금칙어가 포함되어 있습니다.", Toast.LENGTH_SHORT).show();
										}
									});
								} else {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(Activi_PhotoBoardWrite.this, "에러가 발생했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(Activi_PhotoBoardWrite.this, "글등록에 실패했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
									}
								});
							}

							// Posted after the try block, so it runs after success, rejection or
							// exception alike; on success finish is already queued ahead of it.
							handler.post(new Runnable() {
								@Override
								public void run() {
									write_ok.setEnabled(true);
								}
							});
						}
					});
					thread.setDaemon(true);
					thread.start();
				}
			}
		});

		RelativeLayout close_btn = (RelativeLayout) findViewById(R.id.close_btn);
		close_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOutDialog();
			}
		});

		// Fetches the server's board guidance text and shows it as the body field's hint; it is
		// only set when success is "ok", and failures are printed and ignored.
		Thread thread2 = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String infoResult = httpRequest.getBoardInfo(sharedPref.getString("idx", ""));
					Log.e("infoResult", infoResult);

					JSONObject obj = new JSONObject(infoResult);
					String result_success = obj.getString("success").toLowerCase();
					if (infoResult != null && result_success.equals("ok") == true) {
						String boardinfo = obj.getString("boardinfo");
						handler.post(new Runnable() {
							@Override
							public void run() {
								et_boardarticle.setHint(boardinfo);
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread2.start();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back opens the discard confirmation instead of closing; every other key is reported as
        // handled without passing to the default handling.
        if(KeyEvent.KEYCODE_BACK == keyCode){
            showOutDialog();

            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: RECORD_DIALOG for the recorder, 0 for the camera, 1 for the album, and
        // the crop library's own code for the crop step.
        switch (requestCode){

            case RECORD_DIALOG:

                // The recorder signals success with result code 1, the Uri in "record" and the
                // duration in "time" (0 if absent).
                if(resultCode == 1){
                    // 음성녹음 성공.
                	boardnovoice.setText("녹음 있음");
                	voiceFile = data.getParcelableExtra("record");
                	voiceTime = data.getIntExtra("time", 0);
                }

                break;

            case 0: // camera

                if(resultCode == RESULT_OK){

                    // The camera saved into imageUri through EXTRA_OUTPUT, so cropping starts from
                    // that Uri rather than from the result intent.
                    CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON).start(this);

                }

                break;

            case 1: // album

                // Only a non-null result intent is checked here; its picked Uri goes straight into
                // the cropper.
                if (data != null) {
                    CropImage.activity(data.getData()).setGuidelines(CropImageView.Guidelines.ON).start(this);
                }

                break;

            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: // crop

                // The result is parsed before resultCode is checked; it is only used on RESULT_OK.
                final CropImage.ActivityResult result = CropImage.getActivityResult(data);

                if(resultCode == RESULT_OK){

                    Uri uri = result.getUri();
                    // Same naming as the voice upload: ".../xyz" becomes "xyz.jpeg", so the copy
                    // is saved as "<millis>.jpeg" and its path becomes absolutePath.
                    String fileName = uri.getPath();
                    int savedIndex = fileName.lastIndexOf('/');
                    if (savedIndex != -1) {
                        fileName = fileName.substring(savedIndex + 1);
                        fileName = fileName + ".jpeg";
                    }

                    absolutePath = createCopyAndReturnRealPath(uri, fileName);

                    try	{
                        // Preview is a 128x128 centre thumbnail; if decoding fails, absolutePath
                        // is already set, so the photo still uploads while the preview stays
                        // unchanged.
                        Bitmap bitMap = ThumbnailUtils.extractThumbnail(MediaStore.Images.Media.getBitmap(getContentResolver(), uri) , 128, 128);
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        bitMap.compress(Bitmap.CompressFormat.JPEG, 100, bs);
                        boardimage.setImageBitmap(bitMap);
                        boardimage.setScaleType(ScaleType.CENTER_CROP);
                        boardnoimage.setText("사진 있음");
                        boardimage.setVisibility(View.VISIBLE);
                        boardphotoimage.setVisibility(View.INVISIBLE);

                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }

                break;

        }

    }

    private void takeAlbum(){

        // Picks from the external images collection; the result arrives under request code 1.
        Uri tmpUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, tmpUri);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        photoPickerIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(photoPickerIntent, 1);

    }

    private void takePicture(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT is only attached when some app can handle the capture intent; the intent is
        // started either way.
        if (intent.resolveActivity(getPackageManager()) != null) {
            imageUri = createImageUri("image/jpeg");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        }
        startActivityForResult(intent, 0);
    }

    private Uri createImageUri(String mimeType) {
        // Display name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp of the current time.
        String name = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        // Returns the Uri of a new, empty MediaStore image row that the camera fills in.
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    String filePath;
    String mCurrentPhotoPath;
    /**
     * Copies the content behind uri into the app's data directory and returns the copy's absolute
     * path. It returns null when there is no resolver, the input stream is null or an IOException
     * occurs. The path is also stored in the filePath field so the submit thread can delete the
     * copy after upload.
     */
    public String createCopyAndReturnRealPath(Uri uri, String fileName) {
        final ContentResolver contentResolver = this.getContentResolver();
        if (contentResolver == null) {
            return null;
        }

        // Create file path inside app's data dir
        String filePath = getApplicationInfo().dataDir + File.separator + System.currentTimeMillis() + "." + fileName.substring(fileName.lastIndexOf(".") + 1);
        File file = new File(filePath);

        // The local variable shadows the field, so this.filePath is needed to record the path.
        this.filePath = filePath;

        // Android takes any content:// format url as InputStream
        try {
            InputStream inputStream = contentResolver.openInputStream(uri);
            if (inputStream == null) {
                return null;
            }

            OutputStream outputStream = new FileOutputStream(file);

            int read = 0;
            byte[] bytes = new byte[1024];

            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((read = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, read);
            }
            outputStream.close();
            inputStream.close();

            return file.getAbsolutePath();
        } catch (IOException ignore) {
            // Either file creation or copy failed
        }
        return null;
    }

    EditText et_boardtitle, et_boardarticle;

    /**
     * Empty means no photo; set by a successful crop and cleared by tapping the preview.
     */
    String absolutePath = "";
    /**
     * Recording length from the recorder's "time" extra, reset to 0 when the recording is
     * discarded.
     */
    int voiceTime = 0;

    public void showSelectDialog(){

        // Index 0 opens the album picker, index 1 the camera.
        CharSequence[] items = {"사진", "카메라"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which){
                    case 0:
                        takeAlbum();
                        break;
                    case 1:
                        takePicture();
                        break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    Button write_ok;

    /**
     * Request code for the recorder popup, distinct from 0, 1 and the crop code used in
     * onActivityResult.
     */
    public static final int RECORD_DIALOG = 9001;
    private Uri contentUri;

    public void showOutDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Confirming finishes the activity and drops all entered data; cancelling only closes the
        // dialog.
        builder.setTitle("안내").setMessage("페이지를 나가면 지금까지 작성한 데이터는 사라집니다.\n글작성을 취소할까요?").setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                finish();

            }
        }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                return;

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

}
