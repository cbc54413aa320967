/*
 * Lets the user pick photos from the device image store or take a new one with the camera, then
 * writes the choice into a shared list and finishes with RESULT_OK. onCreate seeds the selection
 * from that shared list, builds a full-screen pager and a photo list, and starts GetPhotosTask,
 * which queries MediaStore in the background and fills photoList before the list adapter is
 * created on the main thread. Ticking items adds or removes entries in mSelectedPhotoList, and the
 * confirm button copies that selection into mThumbList. The camera path inserts an empty
 * MediaStore row, passes its Uri to the camera, and on return ParserImageTask resolves that row to
 * a file, appends it to the selection and finishes. mPhotoUri links the camera launch to its
 * result and is saved across instance recreation.
 */
package com.brimelio.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.adapter.ImagesPagerAdapter;
import com.solmenex.adapter.SelectPhotoListAdapter;
import com.solmenex.bean.ThumbBean;
import com.solmenex.ui.BaseActivity;
import com.solmenex.utils.ToastManager;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片选择器
 */
public class WDXSelectPhotoActivity extends BaseActivity {
    /** 照相标志 **/
    private static final int RESULT_CAPTURE_IMAGE = 1;
    private static final int RESULT_GET_PHOTO_BY_CAMERA = 102;
    private ListView mPhotoListView;
    /**
     * Gallery entries found by GetPhotosTask; it is filled on the background thread and only read
     * by the list adapter, which is created afterwards in onPostExecute, and adapter positions
     * index into it.
     */
    private ArrayList<ThumbBean> photoList = new ArrayList<ThumbBean>();
    /**
     * The current selection; it starts as a copy of the shared list's contents, so earlier picks
     * stay ticked when the screen is reopened.
     */
    private ArrayList<ThumbBean> mSelectedPhotoList = new ArrayList<ThumbBean>();
    private ContentResolver cr;
    private SelectPhotoListAdapter mPhotoListAdapter;
    private TextView mFootTextView;
    /**
     * HTML format with a single %d, so getCountText(3) gives a Spanned with 3 inside the coloured
     * font tag.
     */
    private String countTemplate = "您已经选择了<font color='#4e4e4e'>%d</font>张照片，点击预览大图";
    /**
     * Handed to the list adapter as its selection limit; the camera button checks the literal 7 on
     * its own.
     */
    private Integer maxCount = 7;
    /**
     * Set by ParserImageTask from the DATA column of the inserted camera row; it stays null when
     * that row cannot be read.
     */
    private String mCameraPhotoFilePath;
    /**
     * Row inserted by startCature for the camera to write into; ParserImageTask queries it after
     * the camera returns.
     */
    private Uri mPhotoUri;
    private ViewPager viewPager;
    private RelativeLayout largeParent;
    private ImagesPagerAdapter pagerAdapter;
    /**
     * The shared photo list from the upload info; it is cleared and refilled in place rather than
     * reassigned.
     */
    public ArrayList<ThumbBean> mThumbList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_photos_activity);
        cr = getContentResolver();
        // The camera may outlive this instance (rotation, low memory); its row comes back with it.
        if (savedInstanceState != null) {
            mPhotoUri = savedInstanceState.getParcelable("photo_uri");
        }
        mPhotoListView = findViewById(R.id.select_photo_listview);
        LinearLayout footer = (LinearLayout) getLayoutInflater().inflate(R.layout.select_photo_list_footer, null);
        mFootTextView = footer.findViewById(R.id.photo_count_textview);
        // The footer is added before any adapter is set, which older ListView versions require.
        mPhotoListView.addFooterView(footer);
        getCountText(0);
        mThumbList = SolmeNex.getInstance().getUploadInfo().getPhotosPath();
        mSelectedPhotoList.addAll(mThumbList);
        // Views and both adapters' hosts are set up before the background task starts, so
        // onPostExecute finds them ready.
        initLarge();
        initViews();
        getPhotoList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a recreated instance would have a null mPhotoUri and ParserImageTask could
        // not locate the captured photo.
        outState.putParcelable("photo_uri", mPhotoUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private Spanned getCountText(int count) {
        return Html.fromHtml(String.format(countTemplate, count));
    }

    private void initLarge() {
        largeParent = findViewById(R.id.large_photo_parent);
        largeParent.setVisibility(View.GONE);
        viewPager = findViewById(R.id.viewpager);
        // The pager is built over mThumbList, the incoming selection, not over photoList.
        pagerAdapter = new ImagesPagerAdapter(mThumbList, WDXSelectPhotoActivity.this);
        pagerAdapter.setOnPagerItemClickListerner(new ImagesPagerAdapter.OnPagerItemClickListerner() {

            @Override
            public void onPagerItemClickListerner() {
                // The overlay is hidden in onAnimationEnd rather than at once, so it stays visible
                // while it fades.
                Animation alphaAnimation = AnimationUtils.loadAnimation(WDXSelectPhotoActivity.this,
                        R.anim.solmenex_fade_out_anim);
                alphaAnimation.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        largeParent.setVisibility(View.GONE);
                    }
                });
                largeParent.startAnimation(alphaAnimation);
            }
        });
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onBackPressed() {
        // With the overlay open, the first back press just hides it and the second leaves the
        // screen.
        if (largeParent.getVisibility() == View.VISIBLE) {
            largeParent.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 
     * 获取图片
     * 
     */
    private void getPhotoList() {
        new GetPhotosTask().execute();
    }

    private void initPhotoListView() {
        // The first call, from GetPhotosTask, builds the adapter with the screen width in pixels;
        // later calls only refresh it.
        if (mPhotoListAdapter == null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            mPhotoListAdapter = new SelectPhotoListAdapter(photoList, mSelectedPhotoList, WDXSelectPhotoActivity.this, screenWidth);
            mPhotoListView.setAdapter(mPhotoListAdapter);
            mPhotoListAdapter.setMaxCount(maxCount);
            mPhotoListAdapter.setSelectPhotoListerner(new SelectPhotoListAdapter.SelectPhotoListerner() {

                @Override
                public void onSelectPhoto(boolean isSelect, int position) {
                    // remove(Object) matches by equals, so deselecting depends on the equality
                    // ThumbBean defines.
                    if (isSelect) {
                        mSelectedPhotoList.add(photoList.get(position));
                    } else {
                        mSelectedPhotoList.remove(photoList.get(position));
                    }
                    ((TextView) findViewById(R.id.tomake)).setText(String.format("(%d)确定", mSelectedPhotoList.size()));
                }

                @Override
                public void onItemClick(int position) {
                }
            });
        } else {
            mPhotoListAdapter.notifyDataSetChanged();
        }
    }

    private void findPhotos() {
        String[] projection = new String[] { Thumbnails._ID, Thumbnails.IMAGE_ID, Thumbnails.DATA };
        Cursor cursor = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
        getColumnData(cursor);
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Returns the DATA path of the first thumbnail row whose IMAGE_ID equals origId (42 gives the
     * selection "image_id = 42"), or null when no row matches; the cursor is closed in finally
     * even on the early return.
     */
    private String getThumbnailPath(int origId) {
        String[] projection = new String[] { Thumbnails.DATA };

        String selection = String.format("%s = %d", Thumbnails.IMAGE_ID, origId);

        Cursor cursor = null;
        try {
            cursor = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    private void getColumnData(Cursor cur) {
        if (cur.moveToFirst()) {
            int _id;
            int image_id;
            String image_path;
            do {
                // Get the field values
                _id = cur.getInt(0);
                image_id = cur.getInt(1);
                image_path = cur.getString(2);
                // 检查路径文件是否存在，不存在的话跳过
                File file = new File(image_path);
                if (!file.exists())
                    continue;
                String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA };
                // projection 是一个字符串数组，返回的每一条记录包含一个指定的字段

                Cursor cursor = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        MediaStore.Images.ImageColumns._ID + "=" + image_id,
                        null,
                        null);
                try {
                    if (cursor != null) {

                        cursor.moveToFirst();
                        String photoPath = cursor.getString(1);
                        ThumbBean thumb = new ThumbBean(image_id, image_path, photoPath);
                        photoList.add(thumb);

                    }
                } catch (Exception e) {
                } finally {
                    cursor.close();
                }
            } while (cur.moveToNext());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK result starts ParserImageTask whatever the requestCode; other result codes
        // do nothing.
        if (resultCode == RESULT_OK) {
            new ParserImageTask().execute();
        }
    }

    /**
     * 
     * 开始照相
     * 
     */
    private void startCature() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        ContentValues cv = new ContentValues();
        // An empty row is inserted first so the camera has a content Uri to write into, and
        // mPhotoUri holds it before the camera starts.
        mPhotoUri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, cv);
        // A plain string extra asking the camera app for portrait; camera apps may ignore it.
        intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        startActivityForResult(intent, RESULT_CAPTURE_IMAGE);

    }

    private void initViews() {
        ((TextView) findViewById(R.id.top_title)).setText("添加照片");
        ImageView cameraButton = findViewById(R.id.goback);
        cameraButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // At seven selected photos a toast is shown instead of opening the camera, because
                // the captured photo is always appended to the selection.
                if (mSelectedPhotoList.size() >= 7) {
                    ToastManager.makeToast(WDXSelectPhotoActivity.this, "只能添加7张照片！");
                } else {
                    startCature();
                }
            }
        });
        cameraButton.setVisibility(View.VISIBLE);
        findViewById(R.id.tomake).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The shared list becomes exactly the current selection before the result is set.
                mThumbList.clear();
                mThumbList.addAll(mSelectedPhotoList);
                setResult(RESULT_OK);
                finish();
            }
        });
        ImageView rightButton = findViewById(R.id.top_right_button);
        rightButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes without setResult, so the caller gets the default RESULT_CANCELED and the
                // shared list is untouched.
                finish();
            }
        });
    }

    /**
     * 
     * 获取图片
     * 
     */
    private class GetPhotosTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(WDXSelectPhotoActivity.this);
            dialog.setMessage("正在获取图片，请稍候...");
            // The dialog cannot be dismissed by the user and is shown only while the activity is
            // not finishing.
            dialog.setCancelable(false);
            if(!isFinishing()){
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Cursor cursor = null;
            try {
                int sdk = android.os.Build.VERSION.SDK_INT; // >= 16 有宽度的属性
                // From API 16, where the WIDTH column exists, only JPEGs wider than 200 pixels are
                // listed; older devices get JPEGs and PNGs without a width filter, newest first in
                // both cases.
                if (sdk >= 16) {
                    cursor = cr.query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE,
                                    MediaStore.Images.Media.WIDTH }, "(" + MediaStore.Images.Media.MIME_TYPE
                                    + " = 'image/jpeg') and " + MediaStore.Images.Media.WIDTH + " > 200", null,
                            MediaStore.Images.Media.DATE_ADDED + " DESC");
                } else {
                    cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE },
                            "(" + MediaStore.Images.Media.MIME_TYPE + " = 'image/jpeg' or "
                                    + MediaStore.Images.Media.MIME_TYPE + " = 'image/png')", null,
                            MediaStore.Images.Media.DATE_ADDED + " DESC");
                }
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String image_path = cursor.getString(0);
                        // 检测文件是否存在，不存在跳过
                        File file = new File(image_path);
                        // Entries whose file is missing or at most one byte long are skipped.
                        if (!file.exists() || file.length() <= 1)
                            continue;
                        // Gallery entries carry id 0 and use the full image path as both thumbnail
                        // and image path.
                        ThumbBean thumb = new ThumbBean(0, image_path, image_path);
                        photoList.add(thumb);
                    } while (cursor.moveToNext());

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed only if it was shown and the activity is still alive.
            if (dialog != null && dialog.isShowing() && !isFinishing()) {
                dialog.dismiss();
            }
            initPhotoListView();
            // The footer ends up showing the total found, e.g. 25 photos give "共25张照片".
            mFootTextView.setText(String.format("共%d张照片", photoList.size()));
        }
    }

    private class ParserImageTask extends AsyncTask<Void, Void, Integer> {

        private ProgressDialog dialog;
        private String thumbnailPath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isFinishing()) {
                // The dialog is created only when the activity is not finishing, so it may be null
                // in onPostExecute, which checks for that.
                dialog = new ProgressDialog(WDXSelectPhotoActivity.this);
                dialog.setMessage("正在获取图片，请稍候...");
                dialog.show();
                dialog.setCancelable(false);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Cursor cursor = null;
            try {
                // Reads the path and id of the row the camera wrote into.
                cursor = cr.query(mPhotoUri, new String[] { MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media._ID }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    mCameraPhotoFilePath = cursor.getString(0);
                    int id = cursor.getInt(1);
                    thumbnailPath = getThumbnailPath(id);
                    // With no thumbnail row for the new image, the full photo path stands in as
                    // its thumbnail.
                    if (TextUtils.isEmpty(thumbnailPath)) {
                        thumbnailPath = mCameraPhotoFilePath;
                    }
                    return id;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Returning null means the inserted row was not found; mCameraPhotoFilePath then stays
            // unset.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (dialog != null && dialog.isShowing() && !isFinishing()) {
                dialog.dismiss();
            }
            // When the path is set but the file does not exist, neither branch acts and the screen
            // stays open.
            if (!TextUtils.isEmpty(mCameraPhotoFilePath)) {
                File file = new File(mCameraPhotoFilePath);
                if (file.exists()) {
                    Uri fileUri = Uri.fromFile(file);
                    // Asks the media scanner to index the new file.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    Intent data = new Intent();
                    // The id is unboxed here; this branch runs only when the path was read, which
                    // happens on the same path that returns a non-null id.
                    int imageId = result;
                    ThumbBean thumb = new ThumbBean(imageId, thumbnailPath, mCameraPhotoFilePath);
                    mThumbList.clear();
                    mThumbList.addAll(mSelectedPhotoList);
                    // The shared list becomes the existing selection followed by the captured
                    // photo, then the screen closes with RESULT_OK.
                    mThumbList.add(thumb);
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                // Shown when the camera row could not be resolved to a file path.
                ToastManager.makeToast(WDXSelectPhotoActivity.this, "拍照出错，请重试");
            }
        }

    }

}
