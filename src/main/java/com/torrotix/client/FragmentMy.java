/*
 * Builds the account screen: it binds click handlers to rows of the hosting activity's layout,
 * shows pop-up windows for renaming, changing the head picture and logging out, and sends the
 * matching requests to the server. Login state lives in PreferencesConfig, where an empty
 * "userinfoid" means logged out; several handlers then open the login screen instead of acting.
 * Server replies are parsed with Gson into ObjectRet wrappers, saved back into preferences and
 * shown by refreshUserView, which onResume runs each time the screen returns. A new head picture
 * passes through a camera or gallery request, a crop request and a multipart upload, chained in
 * onActivityResult by request codes 1, 2 and 3.
 */
package com.torrotix.client;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrotix.model.ObjectRet;
import com.torrotix.model.UserInfo;
import com.torrotix.model.Version;
import com.torrotix.utility.CheckSwitchButton;
import com.torrotix.utility.CustomProgressDialog;
import com.torrotix.utility.Define;
import com.torrotix.utility.PreferencesConfig;
import com.torrotix.utility.RequestWithProcess;
import com.torrotix.utility.SizeCast;
import com.torrotix.utility.UniversalImage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import org.apache.http.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class FragmentMy extends Fragment {

	TextView userName;
	private TextView userScore;
	Button logoutButton;
	ImageView userHead;
	/**
	 * Holds the latest parsed reply of the head upload, the rename or the alert change; each of
	 * those responses overwrites it before its obj is saved.
	 */
	ObjectRet<UserInfo> userInfoResult;
	/**
	 * Created only when the user accepts an update; downloadApk dismisses it after a download and
	 * BackgroundTask.onPostExecute after a failed one.
	 */
	CustomProgressDialog progressDialog;
	/**
	 * The three pop-ups are built on the first tap and reused afterwards, so their buttons keep
	 * the listeners attached on that first build.
	 */
	PopupWindow logoutPopup;
	PopupWindow nicknamePopup;
	PopupWindow headPopup;
	/**
	 * Path the camera is told to write to; it is set just before request code 1 starts and read
	 * again in onActivityResult to crop that same file.
	 */
	String photoPath;
	private CheckSwitchButton messageSwitch;
	
	/**
	 * One listener instance serves every share dialog opened from the share row.
	 */
	FragmentMy.ShareContentPlatformActionListener shareListener;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; every view is later found through getActivity().findViewById,
		// which only works once this view is attached, which is why initViews runs in
		// onActivityCreated instead of here.
		return inflater.inflate(R.layout.fragment_my, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initViews must run before autoLogin, because autoLogin's reply calls refreshUserView,
		// which writes into the views initViews looks up.
		initViews();
		autoLogin();
	}
	

	@SuppressWarnings("deprecation")
	private void initViews() {
		
		// The SDK is set up here so it is ready before the share row builds an OnekeyShare dialog.
		ShareSDK.initSDK(getActivity());
		
		shareListener = new ShareContentPlatformActionListener();

		RelativeLayout myOrder = (RelativeLayout) getActivity().findViewById(R.id.my_order);
		myOrder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ActivityMyOrderList.class);
				startActivity(intent);
			}
		});

		userName = (TextView) getActivity().findViewById(R.id.user_name);
		userName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty id means no login, so tapping the name leads to the login screen;
				// otherwise the rename pop-up opens.
				if (PreferencesConfig.getInstance().get("userinfoid").isEmpty()) {
					Intent intent = new Intent(getActivity(), ActivityLogin.class);
					startActivity(intent);
				}
				else {
					View popupView = View.inflate(getActivity().getApplicationContext(), R.layout.popwindow_change_username, null);
					popupView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							nicknamePopup.dismiss();
						}
					});
					if (nicknamePopup == null) {
						nicknamePopup = new PopupWindow(popupView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, true);
						nicknamePopup.setBackgroundDrawable(new BitmapDrawable());
						nicknamePopup.setAnimationStyle(R.style.popupAnimation);
						nicknamePopup.setFocusable(true);
						nicknamePopup.setOutsideTouchable(true);
						final EditText nicknameEdit = ((EditText)popupView.findViewById(R.id.popup_change_name_edit));
						Button ok = (Button) popupView.findViewById(R.id.popup_change_name_ok);
						ok.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The text goes to updateNickname unchecked; that method rejects
								// null or empty input itself.
								updateNickname(nicknameEdit.getText().toString());
								nicknamePopup.dismiss();
							}
						});
						Button cancel = (Button) popupView.findViewById(R.id.popup_change_name_cancel);
						cancel.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								nicknamePopup.dismiss();	
							}
						});
					}
					nicknamePopup.showAtLocation(userName, Gravity.CENTER, 0, 0);
				}
			}
		});
		userScore = (TextView) getActivity().findViewById(R.id.user_score);

		RelativeLayout checkVersion = (RelativeLayout) getActivity().findViewById(R.id.check_version);
		checkVersion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkUpdate();
			}
		});

		userHead = (ImageView) getActivity().findViewById(R.id.user_head);
		userHead.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same login test as the name: a logged-out tap opens the login screen instead of
				// the picture chooser.
				if (PreferencesConfig.getInstance().get("userinfoid").isEmpty()) {
					Intent intent = new Intent(getActivity(), ActivityLogin.class);
					startActivity(intent);
				}
				else {
					View popupView = View.inflate(getActivity().getApplicationContext(), R.layout.popwindow_change_head, null);
					popupView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							headPopup.dismiss();
						}
					});
					if (headPopup == null) {
						headPopup = new PopupWindow(popupView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, true);
						headPopup.setBackgroundDrawable(new BitmapDrawable());
						headPopup.setAnimationStyle(R.style.popupAnimation);
						headPopup.setFocusable(true);
						headPopup.setOutsideTouchable(true);
						Button pickPhoto = (Button) popupView.findViewById(R.id.popup_change_head_photo);
						pickPhoto.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Request code 2: the gallery returns the chosen image's URI in
								// data, which onActivityResult passes to cropImage.
								Intent intent = new Intent(Intent.ACTION_PICK, null);
								intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
								startActivityForResult(intent, 2);
								headPopup.dismiss();
							}
						});
						Button takePhoto = (Button) popupView.findViewById(R.id.popup_change_head_photo_take);
						takePhoto.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// The camera writes to one fixed file in a folder of external
								// storage, so each new photo replaces the last one.
								File dir = new File(Environment.getExternalStorageDirectory(), "torrotix");
								if (!dir.exists()) {
									dir.mkdir();
								}
								photoPath = dir.getAbsolutePath()+"/torrotix_userhead.jpg";
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(photoPath)));
								// Request code 1's result carries no file reference, so photoPath
								// must already hold the target path when the camera returns.
								startActivityForResult(intent, 1);
								headPopup.dismiss();
							}
						});
					}
					headPopup.showAtLocation(userName, Gravity.CENTER, 0, 0);
				}
			}
		});
		
		RelativeLayout about = (RelativeLayout) getActivity().findViewById(R.id.fragment_my_about);
		about.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ActivityAbout.class);
				startActivity(intent);
			}
		});

		RelativeLayout changeCellphone = (RelativeLayout) getActivity().findViewById(R.id.fragment_my_change_cellphone);
		changeCellphone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ActivityChangeCellphoneStep1.class);
				startActivity(intent);
			}
		});
		
		RelativeLayout changePassword = (RelativeLayout) getActivity().findViewById(R.id.change_password);
		changePassword.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (PreferencesConfig.getInstance().get("userinfoid").isEmpty()) {
					Intent intent = new Intent(getActivity(), ActivityLogin.class);
					startActivity(intent);
				}
				else {
					Intent intent = new Intent(getActivity(), ActivityChangePassword.class);
					startActivity(intent);
				}
			}
		});

		RelativeLayout feedback = (RelativeLayout) getActivity().findViewById(R.id.feedback);
		feedback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ActivityFeedback.class);
				startActivity(intent);
			}
		});
		
		messageSwitch = (CheckSwitchButton) getActivity().findViewById(R.id.fragment_my_message_switch);
		// The listener also fires when refreshUserView calls setChecked; comparing against the
		// stored "isnewinfoalert" stops that from sending a request. Example: stored "1",
		// refreshUserView sets checked true, isChecked is true and the stored value is "1", so
		// nothing is sent; only a user flip to false then calls updateMessageAlert(false).
		messageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// While logged out the switch changes nothing on the server.
				if (!PreferencesConfig.getInstance().get("userinfoid").isEmpty()) {
					if (isChecked) {
						if (!PreferencesConfig.getInstance().get("isnewinfoalert").equals("1")) {
							updateMessageAlert(true);
						}
					}
					else {
						if (PreferencesConfig.getInstance().get("isnewinfoalert").equals("1")) {
							updateMessageAlert(false);
						}
					}
				}
			}
		});
		
		RelativeLayout share = (RelativeLayout) getActivity().findViewById(R.id.share);
		share.setOnClickListener(new OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// 启动分享GUI
				OnekeyShare oks = new OnekeyShare();
				// Dialog mode with the shared listener for results and ShareContentCustomizeDemo
				// to fill in per-platform content before sending.
				oks.setDialogMode();
				oks.setCallback(shareListener);
				oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
				oks.show(getActivity());				
			}
		});

		RelativeLayout address = (RelativeLayout) getActivity().findViewById(R.id.my_address);
		address.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (PreferencesConfig.getInstance().get("userinfoid").isEmpty()) {
					Intent intent = new Intent(getActivity(), ActivityLogin.class);
					startActivity(intent);
				}
				else {
					Intent intent = new Intent(getActivity(), ActivityMyAddressList.class);
					startActivity(intent);
				}
			}
		});
		

		// The same button serves as login and logout; refreshUserView and logout() set its text
		// and color to match the state.
		logoutButton = (Button) getActivity().findViewById(R.id.logout);
		logoutButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (PreferencesConfig.getInstance().get("userinfoid").isEmpty()) {
					Intent intent = new Intent(getActivity(), ActivityLogin.class);
					startActivity(intent);
				}
				else {
					View popupView = View.inflate(getActivity().getApplicationContext(), R.layout.popwindow_logout, null);
					popupView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view) {
							logoutPopup.dismiss();
						}
					});
					if (logoutPopup == null) {
						logoutPopup = new PopupWindow(popupView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, true);
						logoutPopup.setBackgroundDrawable(new BitmapDrawable());
						logoutPopup.setAnimationStyle(R.style.popupAnimation);
						logoutPopup.setFocusable(true);
						logoutPopup.setOutsideTouchable(true);
						Button logout = (Button) popupView.findViewById(R.id.popup_logout_logout);
						logout.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View view) {
								// logout() itself also dismisses this pop-up when the server
								// confirms.
								logout();
								logoutPopup.dismiss();
							}
						});
						Button cancel = (Button) popupView.findViewById(R.id. popup_logout_cancel);
						cancel.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View view) {
								logoutPopup.dismiss();
							}
						});
					}
					// Unlike the other two pop-ups, this one is anchored at the bottom of the
					// screen.
					logoutPopup.showAtLocation(logoutButton, Gravity.BOTTOM, 0, 0);
				}
			}
		});
	}
	
	/**
	 * Asks a crop activity for a square cut scaled to 128 by 128 and, through return-data, for the
	 * bitmap itself in the result extras under "data", which the request code 3 branch reads.
	 */
	public void cropImage(Uri uri){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 128);
        intent.putExtra("outputY", 128);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		// 结果码不等于取消时候
		if (resultCode != Activity.RESULT_CANCELED) {
			if (requestCode == 1) {// 调用相机拍照
				// The camera branch sits outside the data null test because the picture is found
				// through photoPath, not through data.
				cropImage(Uri.fromFile(new File(photoPath)));
			}
			if (data != null) {
				if (requestCode == 2) {// 直接从相册获取
					cropImage(data.getData());
				}
				if (requestCode == 3) {
					// Without extras there is no bitmap, so nothing is written or uploaded.
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap bm = extras.getParcelable("data");  //返回数据
						// The cropped bitmap is written as JPEG at quality 75 to one fixed file in
						// the app cache, replacing the previous head picture file before it is
						// sent.
						File file = new File(getActivity().getCacheDir(), "torrotix_userhead.jpg");
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}		    	
				    
						FileOutputStream out=null;
						try {
							out = new FileOutputStream(file);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}	    	
						bm.compress(Bitmap.CompressFormat.JPEG, 75, out);
						try {
							out.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}	    	
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Multipart post carrying the stored id, client type "1", the stored phone
						// number and the file under "headPic".
						AsyncHttpClient client = new AsyncHttpClient();
						RequestParams param = new RequestParams();
						param.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
						param.put("clienttype", "1");
						param.put("telphone", PreferencesConfig.getInstance().get("telphone"));
						try {
							param.put("headPic", file);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						client.post(Define.NetworkPrefix+"/userinfo/modheadpic.do", param, new AsyncHttpResponseHandler() {
							
							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								Toast.makeText(getActivity(), "上传失败", Toast.LENGTH_SHORT).show();
								
							}
							
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								userInfoResult = new Gson().fromJson(new String(responseBody), new TypeToken<ObjectRet<UserInfo>>(){}.getType());
								// a refused upload carries no user: show why, and keep the head
								if (userInfoResult.ret.equals("fail")) {
									Toast.makeText(getActivity(), userInfoResult.msg, Toast.LENGTH_SHORT).show();
									return;
								}
								// On acceptance the returned user is stored and its new head URL
								// is shown at 128 by 128.
								PreferencesConfig.getInstance().save(userInfoResult.obj);
								UniversalImage.getInstance().display(Define.ImagePrefix+userInfoResult.obj.headpicurl, userHead, new ImageSize(128, 128));
							}
						});
					} 
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onResume() {
		// Runs each time the fragment comes back, so changes made on the login, password or other
		// screens appear here without extra calls.
		refreshUserView();
		super.onResume();
	}
	
	final void refreshUserView() {
		// Logged-out branch resets every field to placeholders and the logo; setChecked(false)
		// sends nothing, since the switch listener skips while no id is stored.
		if (PreferencesConfig.getInstance().get("userinfoid").isEmpty()) {
			userName.setText("未登录");
			userScore.setText("我的积分: 0");
			userHead.setImageResource(R.drawable.logo);
			logoutButton.setText("登录");
			logoutButton.setBackgroundColor(0xFF3498DB);
			messageSwitch.setChecked(false);
		}
		else {
			userName.setText(PreferencesConfig.getInstance().get("nickname"));
			userScore.setText("我的积分: "+PreferencesConfig.getInstance().get("personcredit"));
			// Logged-in branch reads name, credit, head URL and alert flag straight from the
			// stored profile; the switch is on only when the stored flag is "1".
			UniversalImage.getInstance().display(Define.ImagePrefix+PreferencesConfig.getInstance().get("headpicurl"), userHead, new ImageSize(SizeCast.getInstance().cast(200), SizeCast.getInstance().cast(200)));
			logoutButton.setText("退出登录");
			logoutButton.setBackgroundColor(0xFFE74C3C);
			messageSwitch.setChecked(PreferencesConfig.getInstance().get("isnewinfoalert").equals("1"));
		}	
	}
	
	final void checkUpdate() {
		Map<String, String> params = new HashMap<String, String>();
		// The server is asked for the latest version listed under this package name.
		params.put("appname", "com.torrotix.client");
		new RequestWithProcess(getActivity(), "", Define.NetworkPrefix+"/appversionsinfo/findlatest.do", params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				final ObjectRet<Version> version = new Gson().fromJson(response, new TypeToken<ObjectRet<Version>>(){}.getType());
				// Any status other than "SUCCESS" is reported with the same network error dialog
				// as a failed request.
				if (version.status.equals("SUCCESS")) {
					// any latest version other than the installed one is offered
					if (!version.obj.version.equals(getString(R.string.version))) {
						Builder builder = new Builder(getActivity());
						builder.setTitle("检测到最新版本");
						builder.setMessage(version.obj.udpatecontent);
						builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// The dialog cannot be cancelled, so the user stays on this screen
								// until downloadApk or onPostExecute closes it.
								progressDialog = CustomProgressDialog.createDialog(getActivity());
								progressDialog.setCancelable(false);
								progressDialog.setMessage("");
								progressDialog.show();
								// BackgroundTask runs downloadApk on a worker thread, since the
								// download is blocking network I/O.
								new BackgroundTask(version.obj.appurl).execute();
							}
						});
						builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
					}
					
					else {
						Builder builder = new Builder(getActivity());
						builder.setTitle("检测新版本");
						builder.setMessage("已经是最新版本");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
					}
				}
				else {
					Builder builder = new Builder(getActivity());
					builder.setTitle("网络错误");
					builder.setMessage(Define.networkErrMsg);
					builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}		
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Builder builder = new Builder(getActivity());
				builder.setTitle("网络错误");
				builder.setMessage(Define.networkErrMsg);
				builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
	}
	
	final void logout() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		new RequestWithProcess(getActivity(), "", Define.NetworkPrefix+"/userinfo/logout.do", params, new Response.Listener<String>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(String response) {
				ObjectRet<UserInfo> logoutResult = new Gson().fromJson(response, new TypeToken<ObjectRet<UserInfo>>(){}.getType());
				// On "SUCCESS" the view fields go back to their logged-out values,
				// PreferencesConfig.logout clears the stored login and the login screen opens;
				// otherwise the server's errormsg is shown.
				if (logoutResult.status.equals("SUCCESS")) {
					userName.setText("未登录");
					userScore.setText("我的积分: 0");
					userHead.setImageResource(R.drawable.logo);
					PreferencesConfig.getInstance().logout();
					logoutButton.setText("登录");
					logoutButton.setBackgroundColor(0xFF3498DB);
					Intent intent = new Intent(getActivity(), ActivityLogin.class);
					startActivity(intent);
					logoutPopup.dismiss();
				}
				else {
					Builder builder = new Builder(getActivity());
					builder.setTitle("退出登录失败");
					builder.setMessage(logoutResult.errormsg);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Builder builder = new Builder(getActivity());
				builder.setTitle("网络错误");
				builder.setMessage(Define.networkErrMsg);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
				
			}
		});
	}

	/**
	 * Downloads the given URL into one fixed file at the external storage root, then dismisses the
	 * progress dialog and opens that file in the package installer. Returns the file on success,
	 * or null when the URL is malformed or any I/O step throws, which BackgroundTask.onPostExecute
	 * reports.
	 */
	protected File downloadApk(String url) {
		String sdCard = Environment.getExternalStorageDirectory()+"";  
		String pathName = sdCard + "/"+"torrotix_v1_0_0.apk";
		File rootFile = new File(sdCard);
		if (!rootFile.exists()) {
			rootFile.mkdir();  
		}
		
		File file = new File(pathName);
		URL serverUrl;
		try {
			serverUrl = new URL(url);
			try {
				HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();
				InputStream is = conn.getInputStream();
				FileOutputStream os = new FileOutputStream(file);
				int len = -1;
				byte[] buf = new byte[2048];
				conn.connect();
				// Bytes are copied only when the response code is below 400, in 2048-byte chunks
				// until read returns 0 or -1.
				if (conn.getResponseCode() < 400) {
					long total = 0;
					while ( total <= 100 && is != null && (len = is.read(buf)) > 0) {
						os.write(buf, 0, len);
					}
				}
				conn.disconnect();
				os.close();
				is.close();
				
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				Intent intent = new Intent();
				// Viewing the file with the package-archive MIME type opens the system installer;
				// the new-task flag lets it start as its own task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				startActivity(intent);
				
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		
		return file;
	}
	
	/**
	 * Carries the download URL from the update dialog to downloadApk off the main thread;
	 * onPostExecute handles only the failure result, since success is finished inside downloadApk.
	 */
	protected class BackgroundTask extends AsyncTask<Void, Void, File> {

		private String appurl;

		public BackgroundTask(String appurl) {
			super();
			this.appurl = appurl;
		}

		@Override
		protected File doInBackground(Void... params) {
			return downloadApk(appurl);
		}
		
		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);
			// a failed download: close the dialog that blocks the screen, and say so
			if (result == null) {
				progressDialog.dismiss();
				Toast.makeText(getActivity(), Define.networkErrMsg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * When an id is stored, logs in again with the stored phone number and password so the
	 * server's current profile replaces the cached one. saveUserinfo receives the stored password
	 * again, so later launches can repeat this; a failed request leaves the cached profile as it
	 * is.
	 */
	private void autoLogin() {
		if (!PreferencesConfig.getInstance().get("userinfoid").isEmpty()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("telphone", PreferencesConfig.getInstance().get("telphone"));
			params.put("password", PreferencesConfig.getInstance().get("password"));
			params.put("clienttype", "1");
			new RequestWithProcess(getActivity(), "", Define.NetworkPrefix+"/userinfo/login.do", params, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					ObjectRet<UserInfo> ret = new Gson().fromJson(response, new TypeToken<ObjectRet<UserInfo>>(){}.getType());
					PreferencesConfig.getInstance().saveUserinfo(ret.obj, PreferencesConfig.getInstance().get("password"));
					refreshUserView();
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
		}
	}
	
	final void updateNickname(String nickname) {
		// Null or empty input gets a toast and sends no request.
		if (nickname == null || nickname.isEmpty()) {
			Toast.makeText(getActivity(), "昵称不能为空", Toast.LENGTH_SHORT).show();
		}
		else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("nickname", nickname);
			params.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
			new RequestWithProcess(getActivity(), "", Define.NetworkPrefix+"/userinfo/mod.do", params, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// The reply's user is stored and only the name label is updated; the other
					// fields wait for the next refreshUserView.
					userInfoResult = new Gson().fromJson(response, new TypeToken<ObjectRet<UserInfo>>(){}.getType());
					PreferencesConfig.getInstance().save(userInfoResult.obj);
					userName.setText(userInfoResult.obj.nickname);
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
		}
	}
	
	private void updateMessageAlert(Boolean isOpen) {
		Map<String, String> params = new HashMap<String, String>();
		// The server takes "1" for alerts on and "2" for off; the switch listener calls this with
		// true only when the stored value is not "1", and with false only when it is.
		params.put("isnewinfoalert", isOpen?"1":"2");
		params.put("userinfoid", PreferencesConfig.getInstance().get("userinfoid"));
		new RequestWithProcess(getActivity(), "", Define.NetworkPrefix+"/userinfo/mod.do", params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				userInfoResult = new Gson().fromJson(response, new TypeToken<ObjectRet<UserInfo>>(){}.getType());
				// Stores the returned user through PreferencesConfig.save, the same call the
				// upload and rename replies use; a failed request sends no notice.
				PreferencesConfig.getInstance().save(userInfoResult.obj);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});	
	}
	
	
	/**
	 * Receives the result of each share attempt and only prints it to standard output; no state in
	 * the fragment changes.
	 */
	protected class ShareContentPlatformActionListener implements
			PlatformActionListener {

		@Override
		public void onCancel(Platform plat, int action) {
			System.out.println("cancel");
		}

		@Override
		public void onComplete(Platform plat, int action,
				HashMap<String, Object> res) {
			System.out.println("complete");
			System.out.println(res);
		}

		@Override
		public void onError(Platform plat, int action, Throwable err) {
			System.out.println("err");
			System.out.println(err.getMessage());
		}
	}

	/**
	 * Fills in share content just before sending, chosen by platform name: one named platform gets
	 * text with an image URL, every other platform gets a title, text and a link URL.
	 */
	public class ShareContentCustomizeDemo implements
			ShareContentCustomizeCallback {

		@Override
		public void onShare(Platform platform, ShareParams paramsToShare) {
			if ("SinaWeibo".equals(platform.getName())) {
				paramsToShare
						.setText("一览简介 -- 一个专门提供书籍租赁的APP， 绿色环保，共建美好家园。 http://www.baidu.com");
				paramsToShare.setImageUrl("http://images.example/mall/image/a9ce5d17469a5884080de5e0ae1af7c8");
			} else {
				paramsToShare
						.setTitle("来自应用宝的网址shareSDK分享内容测试共享内容使用test");
				paramsToShare.setText("来自应用宝的网址shareSDK分享内容测试共享内容使用");
				paramsToShare
						.setUrl("http://images.example/mall/image/a9ce5d17469a5884080de5e0ae1af7c8");
			}
		}
	}
}
