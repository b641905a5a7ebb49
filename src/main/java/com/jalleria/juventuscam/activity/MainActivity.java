/*
 * Drives a photo editor screen: the user picks a background from the camera, the gallery, an
 * earlier photo or a download, applies a GPUImage filter, adds downloaded stickers, then saves and
 * shares the result. Four tool buttons choose which of four overlapping action strips is in front,
 * and every strip reports taps to onActionViewClicked, which branches on the action's editor type.
 * Camera and gallery results come back through onActivityResult, where a LoadImageTask subclass
 * decodes a downscaled, rotated bitmap off the UI thread. Sharing runs SavePictureTask, which
 * merges the filtered image and sticker layer into one PNG.
 */
package com.jalleria.juventuscam.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.belvadex.library.inject.Injector;
import com.belvadex.library.inject.annotations.InjectLayout;
import com.belvadex.library.inject.annotations.InjectView;
import com.belvadex.library.utils.AlertDialogUtils;
import com.belvadex.library.utils.ApplicationUtils;
import com.belvadex.library.utils.BitmapUtils;
import com.belvadex.library.utils.BuildUtils;
import com.belvadex.library.utils.IntentUtils;
import com.jalleria.juventuscam.R;
import com.jalleria.juventuscam.controller.ASREditorManager;
import com.jalleria.juventuscam.controller.ASREditorManager.ASREditorType;
import com.jalleria.juventuscam.controller.ASREditorToolAction;
import com.jalleria.juventuscam.network.ASRClient;
import com.jalleria.juventuscam.network.model.ASRUser;
import com.jalleria.juventuscam.util.GAUtil;
import com.jalleria.juventuscam.util.GCMUtil;
import com.jalleria.juventuscam.widget.ASRActionView;
import com.jalleria.juventuscam.widget.ASRActionsScrollView;
import com.jalleria.juventuscam.widget.StickersImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@InjectLayout(R.layout.activity_main)
public class MainActivity extends ActionBarActivity implements ASRActionsScrollView.OnActionViewClickedListener {

	/**
	 * Bundle key under which onSaveInstanceState stores mOutputFileUri as a string, so onCreate
	 * can restore it.
	 */
	private static final String OUTPUT_URI = "output_uri";
	/**
	 * Request codes passed to startActivityForResult in takePicture; onActivityResult compares
	 * against them to choose file-based or URI-based loading, so the two must stay distinct.
	 */
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int GALLERY_REQUEST_CODE = 2;
	/**
	 * Static, so it is shared by every instance of this activity and outlives a recreated instance
	 * in the same process; it holds the camera output file URI set in takePicture, or the picked
	 * gallery URI, and is also written to the saved state.
	 */
	private static Uri mOutputFileUri = null;

	/**
	 * The active tool strip; the first initScrolls sets it to backgrounds before refreshToolsState
	 * switches on it, since a switch on null would throw.
	 */
	private ASREditorManager.ASREditorType mCurrentEditorType = null;
	private ActionBarDrawerToggle mDrawerToggle;
	private ProgressDialog mProgressDialog;
	/**
	 * False until initScrolls has applied the default selection; reset clears it so the next
	 * initScrolls applies the defaults again.
	 */
	private boolean mInit = false;
	/**
	 * Read by onCreateOptionsMenu to show or hide the reset item; changed only through
	 * enableReset, which also rebuilds the menu.
	 */
	private boolean mResetEnabled = false;
	
	@InjectView(R.id.drawer_layout)
	DrawerLayout mDrawerLayout;
	@InjectView(R.id.tool_background_items)
	ASRActionsScrollView mActionsBackgroundScrollView;
	@InjectView(R.id.tool_filter_items)
	ASRActionsScrollView mActionsFilterScrollView;
	@InjectView(R.id.tool_object_items)
	ASRActionsScrollView mActionsObjectScrollView;
	@InjectView(R.id.tool_text_items)
	ASRActionsScrollView mActionsTextScrollView;
	@InjectView(R.id.tool_background)
	View mBackgroundToolButton;
	@InjectView(R.id.tool_filter)
	View mFilterToolButton;
	@InjectView(R.id.tool_object)
	View mObjectToolButton;
	@InjectView(R.id.tool_text)
	View mTextToolButton;
	@InjectView(R.id.filtered_image)
	GPUImageView mImageView;
	@InjectView(R.id.stickersview)
	StickersImageView mStickersImageView;

	/**
	 * (non-Javadoc)
	 * @see uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper()
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Calligraphy apply its fonts to the views this activity
		// inflates.
		super.attachBaseContext(new CalligraphyContextWrapper(newBase));
	}

	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a cached user, doLogout starts the login screen and finishes this activity; the
		// setup below still runs for this instance.
		if (ASRUser.getCurrent() == null) {
			doLogout();
		}

		// Fills the annotated view fields, so every use of the drawer, tool buttons, strips and
		// image views below depends on it running first.
		Injector.inject(this);
		
		Injector.findViewById(this, R.id.about_us).setOnClickListener(mOnMenuClick);
		Injector.findViewById(this, R.id.rate).setOnClickListener(mOnMenuClick);
		Injector.findViewById(this, R.id.privacy).setOnClickListener(mOnMenuClick);
		Injector.findViewById(this, R.id.logout).setOnClickListener(mOnMenuClick);
		Injector.findViewById(this, R.id.delete_account).setOnClickListener(mOnMenuClick);
		
		// The toggle drives the home button icon; both callbacks invalidate the options menu so
		// onCreateOptionsMenu runs again whenever the drawer settles.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_navigation_drawer, 0, 0) {

			/**
			 * Called when a drawer has settled in a completely closed state.
			 */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				MainActivity.this.supportInvalidateOptionsMenu();
			}

			/**
			 * Called when a drawer has settled in a completely open state.
			 */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				mDrawerLayout.requestLayout();
				MainActivity.this.supportInvalidateOptionsMenu();
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.app_name));
		
		// With false, the GPUImage surface sits behind the window, so views such as the sticker
		// layer can draw over it.
		mImageView.setZOrderOnTop(false);
		
		mBackgroundToolButton.setOnClickListener(mOnToolClickListener);
		mFilterToolButton.setOnClickListener(mOnToolClickListener);
		mObjectToolButton.setOnClickListener(mOnToolClickListener);
		mTextToolButton.setOnClickListener(mOnToolClickListener);
		
		// All four strips report to onActionViewClicked, which tells them apart by the action's
		// type rather than by the strip.
		mActionsBackgroundScrollView.setOnActionItemSelectedListener(this);
		mActionsFilterScrollView.setOnActionItemSelectedListener(this);
		mActionsObjectScrollView.setOnActionItemSelectedListener(this);
		mActionsTextScrollView.setOnActionItemSelectedListener(this);
		
		// Fills the strips and, on first run, selects the default background and puts the
		// background strip in front.
		initScrolls();
		
		// The registration id arrives by local broadcast; the matching unregister is in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mDeviceRegisteredReceiver, new IntentFilter(GCMUtil.DEVICE_REGISTERED));
		GCMUtil.register(ApplicationUtils.getApplication());
		
		// Restoring the camera output URI lets a camera result delivered to a recreated activity
		// still find the photo file.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(OUTPUT_URI)) {
				mOutputFileUri = Uri.parse(savedInstanceState.getString(OUTPUT_URI));
			}
		}
        
        // The launch intent is passed through the same handler used for later intents.
        onNewIntent(getIntent());
		
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onPostCreate(android.os.Bundle)
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onNewIntent() 
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

        if (intent != null && intent.getExtras() != null) {
        }

    }

	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_editor, menu);
		
		MenuItem resetItem = menu.findItem(R.id.action_reset);
		// mResetEnabled changes only through enableReset, which invalidates the menu so this runs
		// again with the new value.
		resetItem.setVisible(mResetEnabled);
        return true;
    }

	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
    	
    	// The drawer toggle consumes the home button; only items it does not handle reach the
    	// switch, and unknown ids fall back to the superclass, whose result is returned.
    	if (!mDrawerToggle.onOptionsItemSelected(item)) {
	        // Handle item selection
	        switch (item.getItemId()) {
	            case R.id.action_reset:
	                reset();
	                break;
	            case R.id.action_share:
	                onShare();
	                break;
	            default:
	            	handled = super.onOptionsItemSelected(item);
	                break;
	        }
    	}

        return handled;
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    // Only a non-null URI is saved; onCreate checks for the key before parsing.
	    if (mOutputFileUri != null) {
	    	outState.putString(OUTPUT_URI, mOutputFileUri.toString());	
	    }
	}

	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeviceRegisteredReceiver);
		
		GCMUtil.onDestroy(ApplicationUtils.getApplication());
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A non-OK result is ignored and leaves mOutputFileUri as it was.
		if (resultCode == Activity.RESULT_OK) {
			  if (requestCode == CAMERA_REQUEST_CODE) {

			      // Uses mOutputFileUri set in takePicture or restored in onCreate; the camera
			      // wrote the photo to that file because of EXTRA_OUTPUT, so the result data is
			      // not read here.
			      final String imagePath = mOutputFileUri.getPath();
			      showLoading(getString(R.string.loading));
			      // The view's current width and height are the decode target that LoadImageTask
			      // uses to pick a sample size.
			      new LoadImageFileTask(mImageView.getWidth(), mImageView.getHeight(), new File(imagePath),
			    		  new OnImageLoadedListener() {

							@Override
							public void onImageLoaded(Throwable e, Bitmap bitmap) {
								// Runs on the UI thread via onPostExecute; LoadImageTask always
								// passes a null error, so only the bitmap is tested.
								hideLoading();
								
								if (bitmap != null) {
									setPhotoImage(bitmap);
								} else {
									AlertDialogUtils.showErrorAlertDialog(MainActivity.this, getString(R.string.invalid_bitmap));
								}
							}
			    	  
							
					}).execute();

			  } else if (requestCode == GALLERY_REQUEST_CODE) {
			     // For the gallery, the chosen content URI comes back in the result data and
			     // replaces mOutputFileUri.
			     mOutputFileUri = data.getData();
			        
			      showLoading(getString(R.string.loading));
				  // Decoding goes through the content resolver rather than a file path, and
				  // orientation comes from the media store instead of EXIF.
				  new LoadImageUriTask(mImageView.getWidth(), mImageView.getHeight(), mOutputFileUri, new OnImageLoadedListener() {

							@Override
							public void onImageLoaded(Throwable e, Bitmap bitmap) {
								hideLoading();
								
								if (bitmap != null) {
									setPhotoImage(bitmap);
								} else {
									AlertDialogUtils.showErrorAlertDialog(MainActivity.this, getString(R.string.invalid_bitmap));
								}
							}
			    	  
							
					}).execute();
			  }
			     
		}
	}
	
	/**
	 * Asks for confirmation first; the analytics event is sent when the dialog is shown, whether
	 * or not the user confirms.
	 */
	protected void actionDeleteAccount() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_account);      
        builder.setMessage(R.string.confirm_remove_account);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// deleteAccount runs 200 ms later on a handler bound to the UI thread, after the
				// confirmation dialog has been dismissed, and then shows its own progress dialog.
				new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                            	deleteAccount();
                            }
                        }, 200);
			}
        });
        // A null listener on the negative button just closes the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
        
        GAUtil.sendEvent("Settings", "Delete", "Delete", null);
	}
	
	protected void actionLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.logout);      
        builder.setMessage(R.string.confirm_logout);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming logs out at once with no server call, unlike account deletion.
				doLogout();
			}
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
        
        GAUtil.sendEvent("Settings", "Logout", "Logout", null);
	}

	protected void actionPrivacy() {
		// Any failure to build or start the browser intent is swallowed, so the analytics event
		// below is still sent.
		try {
			Intent intent = IntentUtils.openUrl(ASRClient.getInstance().getTOSUrl());
			startActivity(intent);
		} catch (Throwable e) {
		    
		}
		
		GAUtil.sendEvent("Settings", "View", "Privacy Policy", null);
	}
	/**
	 * Same flow as actionPrivacy with a different analytics label.
	 */
	protected void actionTerms() {
		try {
			Intent intent = IntentUtils.openUrl(ASRClient.getInstance().getTOSUrl());
			startActivity(intent);
		} catch (Throwable e) {
		    
		}
		
		GAUtil.sendEvent("Settings", "View", "Terms of Service", null);
	}

	protected void actionRate() {
		try {
			// The market scheme opens the store listing for this app's package; if nothing can
			// handle it, the exception is ignored.
			Intent intent = IntentUtils.openUrl("market://details?id=" + ApplicationUtils.getApplication().getPackageName());
			startActivity(intent);
		} catch (Exception e) {
		    
		}
		
		GAUtil.sendEvent("Settings", "Rate", "Rate", null);
	}

	protected void actionAbout() {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
		
		GAUtil.sendEvent("Settings", "View", "About", null);
	}

	/**
	 * Called from onCreate with no cached user, from the logout dialog and after a successful
	 * account deletion; it ends this activity after starting LoginActivity.
	 */
	private void doLogout() {
		// Delete user from cache 
		ASRUser.remove();

		// Go to Login page
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    	
		Intent intent = new Intent(this, LoginActivity.class);
    	startActivity(intent);
    	
    	finish();
	}
	
 	private void deleteAccount() {
		// A local, non-cancelable dialog separate from mProgressDialog, so showLoading and
		// hideLoading do not touch it.
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.setMessage(getString(R.string.loading));
		progress.show();
 		
 		// The callback dismisses the dialog first; only a null error counts as success and leads
 		// to logout, while any error keeps the user here with an alert.
 		ASRClient.getInstance().delete(this, ASRUser.getCurrent(), new ASRClient.OnUserDeleteCompleted() {

			@Override
			public void onUserDeleteCompleted(Exception error) {
				progress.dismiss();
				
				if (error == null) {
					doLogout();
				} else {
					AlertDialogUtils.showErrorAlertDialog(MainActivity.this, getString(R.string.unknown_error));
				}
			}

 			
 		});
	}
	
 	/**
 	 * Reloads all four strips from ASREditorManager on each call; the default background
 	 * selection, the initial editor type and hiding reset happen only while mInit is false.
 	 */
 	private void initScrolls() {
		mActionsBackgroundScrollView.setActionItems(ASREditorManager.getManager().getToolActions(ASREditorType.ASREditorTypeBackgrounds));
		mActionsFilterScrollView.setActionItems(ASREditorManager.getManager().getToolActions(ASREditorType.ASREditorTypeFilters));
		mActionsObjectScrollView.setActionItems(ASREditorManager.getManager().getToolActions(ASREditorType.ASREditorTypeObjects));
		mActionsTextScrollView.setActionItems(ASREditorManager.getManager().getToolActions(ASREditorType.ASREditorTypeTexts));
		
		if (!mInit) {
			mCurrentEditorType = ASREditorType.ASREditorTypeBackgrounds;
			// Index 2 of the background list is the default selection; setPhotoImage selects the
			// same index after adding a user image.
			mActionsBackgroundScrollView.selectAction(2);
			
			mInit = true;
			enableReset(false);
		}

		// Runs on every call, so the strip for mCurrentEditorType ends up in front even after a
		// reset.
		refreshToolsState();
    }
	
	/**
	 * Enables all four tool buttons, then disables the one for the current type so it cannot be
	 * tapped again, and brings its strip to the front of its parent so it draws over the others.
	 */
	private void refreshToolsState() {
		mBackgroundToolButton.setEnabled(true);
		mFilterToolButton.setEnabled(true);
		mObjectToolButton.setEnabled(true);
		mTextToolButton.setEnabled(true);
		
		switch (mCurrentEditorType) {
		case ASREditorTypeBackgrounds:
			mBackgroundToolButton.setEnabled(false);
			mActionsBackgroundScrollView.bringToFront();
			break;
		case ASREditorTypeFilters:
			mFilterToolButton.setEnabled(false);
			mActionsFilterScrollView.bringToFront();
			break;
		case ASREditorTypeObjects:
			mObjectToolButton.setEnabled(false);
			mActionsObjectScrollView.bringToFront();
			break;
		case ASREditorTypeTexts:
			mTextToolButton.setEnabled(false);
			mActionsTextScrollView.bringToFront();
			break;
		default:
			break;
		}
		
		// Layout is requested for every strip after the z-order change; only the background strip
		// is also invalidated.
		mActionsBackgroundScrollView.requestLayout();
		mActionsBackgroundScrollView.invalidate();
		mActionsFilterScrollView.requestLayout();
		mActionsObjectScrollView.requestLayout();
		mActionsTextScrollView.requestLayout();
	}

	@Override
	public void onActionViewClicked(ASRActionsScrollView scrollView, ASRActionView actionView) {
		// Branches first on the action's editor type, then on its action kind.
		ASREditorToolAction action = actionView.getAction();
		
		// Camera and gallery start another activity and finish in onActivityResult; a user image
		// is set from the Bitmap held as the action source; any other background treats the source
		// as a URL.
		if (action.getType() == ASREditorManager.ASREditorType.ASREditorTypeBackgrounds) {
			// CAMERA
			if (action.getAction() == ASREditorManager.ASREditorAction.ASREditorActionCamera) {
				takePicture(true);
			// GALLERY
			} else if (action.getAction() == ASREditorManager.ASREditorAction.ASREditorActionRoll) {
				takePicture(false);
			// LOAD ALREADY LOADED IMAGE
			} else if (action.getAction() == ASREditorManager.ASREditorAction.ASREditorActionUserImage) {
				mImageView.setImage((Bitmap) action.getSource());
			} else  {
				downloadImage(action, null);
			}
			// Runs for every background action, including camera and gallery before their result
			// arrives, moving the filter strip's selection to index 0.
			mActionsFilterScrollView.selectAction(0);
		} else if (action.getType() == ASREditorManager.ASREditorType.ASREditorTypeFilters) {
			// A plain GPUImageFilter passes the image through unchanged.
			if (action.getAction() == ASREditorManager.ASREditorAction.ASREditorActionFilterNONE) {
				mImageView.setFilter(new GPUImageFilter());
				enableReset(true);
			} else if (action.getAction() == ASREditorManager.ASREditorAction.ASREditorActionFilterBN) {
				// Saturation 0 removes colour, then contrast 1.5 raises contrast; the group
				// applies them in list order.
				List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>(2);
				filters.add(new GPUImageSaturationFilter(0.0f));
				filters.add(new GPUImageContrastFilter(1.5f));
				mImageView.setFilter(new GPUImageFilterGroup(filters));
				enableReset(true);
			} else {
				// The source is an asset path to a tone curve file; if opening or parsing fails,
				// the exception is ignored and the filter is applied with the curve it already
				// holds.
				String curve = (String)action.getSource();
				GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
				
				try {
					filter.setFromCurveFileInputStream(getResources().getAssets().open(curve));
				} catch (Exception e) {
					
				}
				
				if (filter != null) {
					mImageView.setFilter(filter);
				}
				enableReset(true);
			}
			
		} else {
			// Objects and texts toggle: a selected view downloads its sticker under the view's
			// tag, and a deselected one removes the sticker with that same tag, so the tag links a
			// strip item to its sticker.
			if (actionView.isSelected()) {
				downloadImage(action, actionView.getTag());
			} else {
				mStickersImageView.removeStickerWithTag(actionView.getTag());
			}
			
			enableReset(true);
		}
		
	}
	
	/**
	 * One dialog is created lazily and reused; later calls only change its message and show it
	 * again.
	 */
	public void showLoading(String message) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
		}
		 
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}
	
	/**
	 * Expects showLoading to have run at least once, since mProgressDialog is created there.
	 */
	public void hideLoading() {
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Invalidating the menu makes onCreateOptionsMenu run again and read mResetEnabled.
	 */
	private void enableReset(boolean enable) {
		mResetEnabled = enable;
		ActivityCompat.invalidateOptionsMenu(this);
	}
	
	/**
	 * The action source must be a URL string; backgrounds replace the GPUImage picture and any
	 * other type adds a sticker. The loading dialog shown here is hidden in both callbacks, on
	 * success or error.
	 */
	private void downloadImage(ASREditorToolAction action, final Object tag) {
		showLoading(getString(R.string.loading));
		
		String url = (String)action.getSource();
		
		if (action.getType() == ASREditorManager.ASREditorType.ASREditorTypeBackgrounds) {
			// Background from web
			ASRClient.getInstance().downloadImage(mImageView.getContext(), url, new ASRClient.OnDownloadBitmapCompleted() {
	
				@Override
				public void onDownloadBitmapCompleted(Exception e, Bitmap bitmap) {
					if (bitmap != null) {
						mImageView.setImage(bitmap);
					} else {
						AlertDialogUtils.showErrorAlertDialog(MainActivity.this, getString(R.string.error_occurred_try_again));
					}
					
					hideLoading();
				}
			});
		} else {
			// Sticker from web
			ASRClient.getInstance().downloadImage(mStickersImageView.getContext(), url, new ASRClient.OnDownloadBitmapCompleted() {
	
				@Override
				public void onDownloadBitmapCompleted(Exception e, Bitmap bitmap) {
					if (bitmap != null) {
						// The tag marks the sticker so onActionViewClicked can later remove it by
						// the same tag.
						mStickersImageView.addSticker(new BitmapDrawable(getResources(), bitmap), tag);
					} else {
						AlertDialogUtils.showErrorAlertDialog(MainActivity.this, getString(R.string.error_occurred_try_again));
					}
					
					hideLoading();
				}
			});
		}
	}
	
 	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void takePicture(boolean fromCamera) {
    	if (fromCamera) {
    		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    		
    		// The fixed name means each capture overwrites the previous temporary photo; the URI
    		// is stored before the camera starts so onActivityResult can find the file.
    		File photo = new File(this.getExternalCacheDir(),"tmp_fotofan.jpg");
    		mOutputFileUri = Uri.fromFile(photo);
    		
    		try {
    			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
    			cameraIntent.putExtra("return-data", true);
    			
    			startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
    			
    		} catch (Exception e) {
    			// Shown when starting the camera throws, for example when no app handles image
    			// capture.
    			Toast.makeText(this, "Impossibilire usare la fotocamera.", Toast.LENGTH_SHORT).show();
    	    }	
    	} else {
    	
	    	Intent intent;
	    	
	    	if (BuildUtils.isAtLeast(BuildUtils.ApiLevel.API_LEVEL_19)) {
	    		intent = new Intent(Intent.ACTION_PICK);
	    	} else {
	    		intent = new Intent(Intent.ACTION_PICK);
	    	}
	        
	        // Any image MIME type; the chooser lists apps that handle the pick intent, and the
	        // result arrives under GALLERY_REQUEST_CODE.
	        intent.setType("image/*");
	        startActivityForResult(Intent.createChooser(intent, "Seleziona immagine"), GALLERY_REQUEST_CODE);
	    
    	}
	}
 	
 	/**
 	 * Removes every sticker and reruns initScrolls with mInit cleared, which restores the default
 	 * background selection and hides the reset item again.
 	 */
 	private void reset() {
 		mStickersImageView.removeStickers();
 		mInit = false;
 		initScrolls();
    }
 	
 	private void onShare() {
 		// The loading dialog stays up until SavePictureTask reports through its listener.
 		showLoading(getString(R.string.picture_saving));
 		
 		new SavePictureTask(new OnPictureSavedListener() {

			@Override
			public void onPictureSaved(Throwable e, Uri fileUri) {
				hideLoading();
				
				if (fileUri != null) {
					try {
				 		// Picks index 0 or 1: a Math.random() of 0.37 gives 3, and 3 % 2 is 1, so
				 		// the second message is used.
				 		int random = ((int)(Math.random() * 10)) % 2; 
				 		
				 		String[] messages = new String[2];
				 		messages[0] = getString(R.string.share_message1);
				 		messages[1] = getString(R.string.share_message2);
				 		
				 		String message = messages[random];
				     		
				         // The scanned media URI goes into EXTRA_STREAM and the same message fills
				         // subject and text; any failure to start the share is swallowed.
				         Intent share = new Intent(Intent.ACTION_SEND);
				         share.setType("image/*");
				         share.putExtra(Intent.EXTRA_SUBJECT, message);
				         share.putExtra(Intent.EXTRA_TEXT, message);
				         share.putExtra(Intent.EXTRA_STREAM, fileUri);
				         
				         startActivity(share);
				} catch (Throwable t) {
				}
				} else {
					AlertDialogUtils.showErrorAlertDialog(MainActivity.this, getString(R.string.error_saving_picture));
				}
			}
 			
 		}).execute();
 	}
 	
 	/**
 	 * Adds the decoded photo to ASREditorManager's user images, reloads the background strip so it
 	 * appears, and selects index 2 there.
 	 */
 	private void setPhotoImage(final Bitmap bitmap) {
 		ASREditorManager.getManager().addUserImage(bitmap);
 		
 		mActionsBackgroundScrollView.setActionItems(ASREditorManager.getManager().getToolActions(ASREditorType.ASREditorTypeBackgrounds));
 		mActionsBackgroundScrollView.selectAction(2);
 	}
	
	/**
	 * Only changes the current tool; refreshToolsState then updates the buttons and the front
	 * strip. An id not listed leaves the type unchanged.
	 */
	private View.OnClickListener mOnToolClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tool_background:
				mCurrentEditorType = ASREditorType.ASREditorTypeBackgrounds;
				break;
			case R.id.tool_filter:
				mCurrentEditorType = ASREditorType.ASREditorTypeFilters;
				break;
			case R.id.tool_object:
				mCurrentEditorType = ASREditorType.ASREditorTypeObjects;
				break;
			case R.id.tool_text:
				mCurrentEditorType = ASREditorType.ASREditorTypeTexts;
				break;
			}
			
			refreshToolsState();
		}
	};
	
	/**
	 * Forwards the push registration id to the server only while a user is cached; the null last
	 * argument passes no completion callback.
	 */
	private BroadcastReceiver mDeviceRegisteredReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ASRUser.getCurrent() != null) {
				String regId = intent.getStringExtra(GCMUtil.EXTRA_DEVICE_REGISTERED_ID);
								
				ASRClient.getInstance().registerDevice(context, ASRUser.getCurrent(), regId, null);
			}
		}
		
	};
	
	/**
	 * Every drawer entry closes the drawers after its action runs, including those that open
	 * dialogs.
	 */
	private View.OnClickListener mOnMenuClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
	        case R.id.about_us:
	        	actionAbout();
	            break;
	        case R.id.rate:
	        	actionRate();
	            break;
	        case R.id.privacy:
	        	actionPrivacy();
	            break;
	        case R.id.logout:
	        	actionLogout();
	            break;
	        case R.id.delete_account:
	        	actionDeleteAccount();
	            break;
	    }
		
		mDrawerLayout.closeDrawers();
		}
	};
	
	/**
	 * Merges the editor into one 640 by 640 picture in the background, saves it as a PNG and
	 * reports the scanned media URI through mListener on the thread that built the task.
	 */
	private class SavePictureTask extends AsyncTask<Void, Void, Void> {
		
		private final OnPictureSavedListener mListener;
		private final Handler mHandler;
		
		public SavePictureTask(OnPictureSavedListener listener) {
			mListener = listener;
			// Created in the constructor, so it is bound to the thread that builds the task, the
			// UI thread in onShare; both the scanner callback and the error path post through it.
			mHandler = new Handler();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);
			
			// The bitmap comes from GPUImage with the current filter applied.
			Bitmap filteredBmp = mImageView.getGPUImage().getBitmapWithFilterApplied();
			// The sticker view draws itself into a transparent 640 by 640 bitmap; anything it
			// draws beyond that size is not kept.
			Bitmap stickersBmp = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
			Canvas stickersCanvas = new Canvas(stickersBmp);
			mStickersImageView.draw(stickersCanvas);
			// RGB_565 has no alpha, so the output is opaque. The filtered image is stretched to
			// fill all 640 by 640 pixels whatever its aspect ratio: a 480 by 800 image is scaled
			// by 1.33 across and 0.8 down, then the stickers are drawn over it.
			Bitmap outputBmp = Bitmap.createBitmap(640, 640, Bitmap.Config.RGB_565);
			Canvas outputCanvas = new Canvas(outputBmp);
			outputCanvas.drawBitmap(filteredBmp, new Rect(0,0, filteredBmp.getWidth(), filteredBmp.getHeight()), new Rect(0,0, outputBmp.getWidth(), outputBmp.getHeight()), paint);
			outputCanvas.drawBitmap(stickersBmp, new Rect(0,0, stickersBmp.getWidth(), stickersBmp.getHeight()), new Rect(0,0, outputBmp.getWidth(), outputBmp.getHeight()), paint);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			// A timestamp to the second keeps names distinct unless two saves happen within the
			// same second.
			String fileName = String.format("fotofan_%s.png", sdf.format(new Date()));
			
			saveImage(ApplicationUtils.getApplicationName(), fileName, outputBmp);

			// The result reaches the caller only through the listener, not through onPostExecute.
			return null;
		}
		
		private void saveImage(String folderName, String fileName, Bitmap image) {
			// The file goes into a subfolder named after the application inside the shared
			// Pictures directory; mkdirs creates it if missing.
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File file = new File(path, folderName + "/" + fileName);
			
			try {
				file.getParentFile().mkdirs();

				FileOutputStream out = new FileOutputStream(file);
				// For PNG the quality value is ignored, since the format is lossless.
				image.compress(Bitmap.CompressFormat.PNG, 80, out);
				out.close();

				// Scanning adds the file to the media store; its callback runs on another thread,
				// so the content URI is posted to mHandler before the listener sees it.
				MediaScannerConnection.scanFile(MainActivity.this, new String[] {file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, final Uri uri) {
                       if (mListener != null) {
                    	   mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								mListener.onPictureSaved(null, uri);
							}
						});
                       }
                    }
                });
			} catch (final Throwable t) {
				// Any failure, such as a directory or stream error, is printed and reported with a
				// null URI.
				t.printStackTrace();
				
				if (mListener != null) {
					// Deliver the error on the UI thread, like the success path
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							mListener.onPictureSaved(t, null);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Subclasses supply how to decode and how to read orientation; the task decodes bounds,
	 * samples down toward the view size, decodes pixels, rotates, and hands the result to the
	 * listener on the UI thread.
	 */
	private abstract class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		
		private OnImageLoadedListener mListener;
		private int mOutputWidth;
		private int mOutputHeight;
		
		public LoadImageTask(int outputWidth, int outputHeight, OnImageLoadedListener listener) {
			mOutputWidth = outputWidth;
			mOutputHeight = outputHeight;
			mListener = listener;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return loadResizedImage();
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			
			if (mListener != null) {
				mListener.onImageLoaded(null, bitmap);
			}
		}
		
		/**
		 * Decodes the same source twice: the first pass only fills outWidth and outHeight, the
		 * second decodes pixels with a sample size from BitmapUtils.computeSampleSize, given the
		 * smaller output side and the output area, so a 1080 by 1920 view passes 1080 and 2073600.
		 */
		private Bitmap loadResizedImage() {
			final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(options);

            options.inJustDecodeBounds = false;
            options.inSampleSize = BitmapUtils.computeSampleSize(options,
                Math.min(mOutputHeight, mOutputWidth), mOutputHeight * mOutputWidth);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            options.inDither = false;
            options.inTempStorage = new byte[32 * 1024];

            Bitmap bitmap = decode(options);

            // A failed decode gives null, which onImageLoaded treats as an invalid image.
            if (bitmap == null) {
                return null;
            }

            return rotateImage(bitmap);
        }
		
        private boolean checkSize(boolean widthBigger, boolean heightBigger) {
            return widthBigger || heightBigger;
        }
        
        /**
         * Takes degrees from the subclass; when nonzero, a filtered rotated copy is made and the
         * original recycled. An IOException keeps the unrotated bitmap.
         */
        private Bitmap rotateImage(Bitmap bitmap) {
            if (bitmap == null) return null;

            Bitmap rotated = bitmap;
            try {
                int orientation = getImageOrientation();
                if (orientation != 0) {
                    Matrix m = new Matrix();
                    m.postRotate(orientation);
                    // Rotating by 90 or 270 swaps the sides, so 800 by 600 becomes 600 by 800.
                    rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), m, true);
                }
                if (rotated != bitmap) bitmap.recycle();
            } catch (IOException e) {
            	e.printStackTrace();
            }
            return rotated;
        }
        
        /**
         * Called twice per load, once for bounds only, so an implementation must be able to read
         * its source again.
         */
        protected abstract Bitmap decode(BitmapFactory.Options options);
        /**
         * Must return degrees, since rotateImage passes the value straight to postRotate.
         */
        protected abstract int getImageOrientation() throws IOException;
	}
	
	private class LoadImageFileTask extends LoadImageTask {		
		
		private final File mImageFile;
		
		public LoadImageFileTask(int outputWidth, int outputHeight, File imageFile, OnImageLoadedListener listener) {
			super(outputWidth, outputHeight, listener);
			
			mImageFile = imageFile;
		}
		
		protected Bitmap decode(BitmapFactory.Options options) { 
			return BitmapFactory.decodeFile(mImageFile.getAbsolutePath(), options);
		}
		
	    /**
	     * Maps the EXIF orientation tag to degrees: ROTATE_90 to 90, ROTATE_180 to 180, ROTATE_270
	     * to 270; every other value, including normal and flips, gives ORIENTATION_UNDEFINED,
	     * which is 0, so no rotation happens.
	     */
	    protected int getImageOrientation() throws IOException {
	        ExifInterface exif = new ExifInterface(mImageFile.getAbsolutePath());
	        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) ==
	                ExifInterface.ORIENTATION_ROTATE_90 ? 90 :
	                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) ==
	                        ExifInterface.ORIENTATION_ROTATE_180 ? 180 :
	                            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) ==
	                                ExifInterface.ORIENTATION_ROTATE_270 ? 270 :
	                                    ExifInterface.ORIENTATION_UNDEFINED;
	    }
	}
	
	private class LoadImageUriTask extends LoadImageTask {
		
		private final Uri mUri;
		
		public LoadImageUriTask(int outputWidth, int outputHeight, Uri uri, OnImageLoadedListener listener) {
			super(outputWidth, outputHeight, listener);
			
			mUri = uri;
		}
		
		protected Bitmap decode(BitmapFactory.Options options) { 
			Bitmap bitmap = null;
			try {
				// Opens a fresh read-only descriptor on each call and closes it after decoding;
				// any failure is printed and yields null.
				AssetFileDescriptor fileDescriptor = getContentResolver().openAssetFileDescriptor(mUri, "r");
				bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
				fileDescriptor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return bitmap;
		}
		
	    /**
	     * Reads the media store's orientation column in degrees; only a single-row result is used,
	     * and a null cursor or any other row count leaves 0.
	     */
	    protected int getImageOrientation() throws IOException {
	    	int orientation = 0;
	    	
	    	Cursor cursor = getContentResolver().query(mUri, new String[]{ MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

            if (cursor != null && cursor.getCount() == 1) {
            	cursor.moveToFirst();
            	orientation = cursor.getInt(0);
            }
            if (cursor != null) {
            	cursor.close();
            }
            
            return orientation;
	    }
	}
    
    /**
     * LoadImageTask always passes a null error and signals failure with a null bitmap.
     */
    public interface OnImageLoadedListener {
		public void onImageLoaded(Throwable e, Bitmap outputBitmap);
	}
    
	/**
	 * On success the error is null and the URI is the scanner's result; on failure the throwable
	 * comes with a null URI.
	 */
	public interface OnPictureSavedListener {
		public void onPictureSaved(Throwable e, Uri fileUri);
	}
	
}
