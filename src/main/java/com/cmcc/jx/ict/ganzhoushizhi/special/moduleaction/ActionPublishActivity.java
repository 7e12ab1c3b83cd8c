/*
 * Collects a new activity's name, category, start and end time, address, content and an optional
 * cover image, then posts them as form parameters to a remote endpoint. The three text boxes copy
 * their contents into string fields through TextWatchers. The category comes back from
 * SelectActivity through onActivityResult. The times come from a date picker that opens a time
 * picker and writes "year-month-day hour:minute:00" strings. The cover image comes from the camera
 * or the gallery, is shrunk when its file exceeds 500 KB, and is kept Base64-encoded in
 * activityIcon. Tapping the save label checks the required fields and the time order, builds the
 * parameter map and sends it with Volley.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.ContactContants;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.constant.ConstantMap;
import com.cmcc.jx.ict.ganzhoushizhi.special.toolactivity.SelectActivity;
import com.cmcc.jx.ict.ganzhoushizhi.util.JavaBase64;
import com.cmcc.jx.ict.ganzhoushizhi.util.TimeUtil;
import com.cmcc.jx.ict.ganzhoushizhi.widget.DatePickerDialog;
import com.cmcc.jx.ict.ganzhoushizhi.widget.RadialPickerLayout;
import com.cmcc.jx.ict.ganzhoushizhi.widget.TimePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 描述:活动发布
 */
public class ActionPublishActivity extends FragmentActivity implements View.OnClickListener {
    private Button btn_back;
    private TextView tv_title,tv_more;
    private EditText et_action_publish_name;
    private TextView tv_action_publish_type;
    private TextView tv_action_publish_start_time;
    private TextView tv_action_publish_end_time;
    private EditText et_action_publish_address;
    private EditText et_action_publish_content;

    /**
     * The cover-image trigger is a TextView whose text changes to "添加成功" once startPhotoZoom has
     * encoded an image.
     */
    private TextView image;

    //获取Bitmap
    private Bitmap photo;
    //本地相册选择requestCode
    private static final int PHOTO_REQUEST_GALLERY = 2;
    //相机拍照选择PHOTO_REQUEST_TAKEPHOTO
    private static final int PHOTO_REQUEST_TAKEPHOTO = 1;
    //剪切图像requestCode
    private static final int PHOTO_REQUEST_CUT = 3;
    //临时照片文件
    private String tempFilePath;

    /**
     * Rebuilt each time the save checks pass, then handed to PublishAction, whose request returns
     * this same map from getParams as the form body.
     */
    private HashMap<String, String> mParams;
    /**
     * Created lazily on the first call to showDialog and reused on every later call.
     */
    private Dialog mDialog=null;
    /**
     * These strings hold the values that are actually sent. They start as "" so the save handler's
     * equals("") checks can spot unfilled fields. TextWatchers keep name, address and content up
     * to date, while the selection and picker callbacks set type and the two times.
     */
    private String action_publish_name = "";
    private String action_publish_type = "";
    private String action_publish_start_time = "";
    private String action_publish_end_time = "";
    private String action_publish_address = "";
    private String action_publish_content = "";

    /**
     * Parallel lists: entry i of typeType is the code for display name i of typeName.
     * initVariables fills both, and both are passed to SelectActivity.
     */
    private ArrayList<String> typeType = new ArrayList<String>();
    private ArrayList<String> typeName = new ArrayList<String>();
    /**
     * Holds the last pick returned by SelectActivity. selectedId is also copied into
     * action_publish_type, which is the value sent.
     */
    private String selectedId = "";
    private String selectedName = "";

    /**
     * Read from the launching intent, with -1 when the extra is absent. It is sent as "actionKind"
     * and decides whether clubId is added to the request.
     */
    private int  actionKind = -1;

    /**
     * Base64 text of the JPEG cover. It stays "" and is still sent when no image was chosen.
     */
    private String activityIcon = "";

    //clubId
    private String clubId = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_action_publish);
        //actionKind 为2的时候是 社团活动，需要clubId
        actionKind = getIntent().getIntExtra("actionKind", -1);
        // When the club extra is missing, getStringExtra returns null, which replaces the ""
        // default and is what would later be put under "clubId".
        if(actionKind == ConstantMap.ACTION_KIND_CLUB) {
            clubId = getIntent().getStringExtra("clubId");
        }
        // Fills the category lists before any view is wired, so they are ready before a click can
        // open SelectActivity.
        initVariables();
        initView();
    }

    private void initView() {
        btn_back = (Button) findViewById(R.id.btn_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_more = (TextView) findViewById(R.id.tv_more);
        et_action_publish_name = (EditText) findViewById(R.id.et_action_publish_name);
        tv_action_publish_type = (TextView) findViewById(R.id.tv_action_publish_type);
        tv_action_publish_start_time = (TextView) findViewById(R.id.tv_action_publish_start_time);
        tv_action_publish_end_time = (TextView) findViewById(R.id.tv_action_publish_end_time);
        et_action_publish_address = (EditText) findViewById(R.id.et_action_publish_address);
        et_action_publish_content = (EditText) findViewById(R.id.et_action_publish_content);
        image = (TextView) findViewById(R.id.et_action_publish_image);
        image.setOnClickListener(this);
        btn_back.setText(R.string.back);
        btn_back.setOnClickListener(this);
        tv_title.setText(R.string.setting_action_publish);
        tv_more.setOnClickListener(this);
        tv_more.setText("保存");
        tv_action_publish_type.setOnClickListener(this);
        tv_action_publish_start_time.setOnClickListener(this);
        tv_action_publish_end_time.setOnClickListener(this);


        // After every edit, each watcher copies the box's whole text into its field, so the field
        // always matches the box, including "" once the box is cleared.
        et_action_publish_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                action_publish_name = et_action_publish_name.getText().toString();
            }
        });
        // LengthFilter caps how many characters the box accepts and drops input beyond the cap.
        // The address box below uses a fixed cap of 600.
        et_action_publish_name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(ConstantMap.TITLE_MAX_LENGTH) });

        et_action_publish_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                action_publish_address = et_action_publish_address.getText().toString();
            }
        });
        et_action_publish_address.setFilters(new InputFilter[] { new InputFilter.LengthFilter(600) });

        et_action_publish_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                action_publish_content = et_action_publish_content.getText().toString();
            }
        });
        et_action_publish_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(ConstantMap.CONTENT_MAX_LENGTH) });

    }

    private void initVariables(){
        // Names and codes are declared in the same order and paired by index in the loop, so
        // reorder both arrays together. Codes are turned into strings because SelectActivity
        // receives string lists.
        String[] actionName = { getResources().getString(R.string.type_action_literature),getResources().getString(R.string.type_action_sport),getResources().getString(R.string.type_action_welfare),getResources().getString(R.string.type_action_social)};
        int[] actionType = {ConstantMap.ACTION_TYPE_LITERATURE,ConstantMap.ACTION_TYPE_SPORT,ConstantMap.ACTION_TYPE_WELFARE,ConstantMap.ACTION_TYPE_SOCIAL};
        for (int i=0;i<actionName.length;i++){
            typeName.add(actionName[i]);
            typeType.add(String.valueOf(actionType[i]));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.et_action_publish_image:
                showDialog();
                break;
            case R.id.tv_action_publish_type:
                // SelectActivity gets a title, the names and the matching ids. Its answer arrives
                // in onActivityResult under ACTION_PUBLISH_REQUEST_CODE.
                Intent mIntent = new Intent();
                mIntent.putExtra("selecttitle","类别选择");
                mIntent.putExtra("typename", typeName);
                mIntent.putExtra("typeid",typeType);
                mIntent.setClass(ActionPublishActivity.this, SelectActivity.class);
                startActivityForResult(mIntent,ConstantMap.ACTION_PUBLISH_REQUEST_CODE);
                break;
            case R.id.tv_action_publish_start_time:{
                // The date picker opens at the date mCalendar held when this activity was
                // constructed. Its month is zero-based, so one is added: picking January gives
                // month 0, stored as 1. After a date is chosen, a 24-hour time picker opens at
                // mCalendar's hour and minute.
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
                        mYear = year;
                        mMonth = month+1;
                        mDay = day;
                        TimePickerDialog timePickerDialog24h = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                                mHourOfDay = hourOfDay;
                                mMinute = minute;
                                // Each part goes through TimeUtil.pad and the seconds are always
                                // ":00". The same string goes to mDateStartTimeStr, which the save
                                // check compares, and to action_publish_start_time, which is sent.
                                mDateStartTimeStr = TimeUtil.pad(mYear)+"-"+TimeUtil.pad(mMonth)+"-"+TimeUtil.pad(mDay)+" "+TimeUtil.pad(mHourOfDay)+":"+TimeUtil.pad(mMinute)+":00";
                                action_publish_start_time = mDateStartTimeStr;
                                tv_action_publish_start_time.setText(mDateStartTimeStr);
                            }
                        }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);
                        timePickerDialog24h.show(getFragmentManager(), "");
                    }
                }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show(getFragmentManager(), "");
            }
            break;
            case R.id.tv_action_publish_end_time:
                // Same date-then-time chain as the start picker. It writes into the same mYear to
                // mMinute fields, so those hold whichever picker ran last, and it sets
                // mDateEndTimeStr and action_publish_end_time.
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
                        mYear = year;
                        mMonth = month+1;
                        mDay = day;
                        TimePickerDialog timePickerDialog24h = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                                mHourOfDay = hourOfDay;
                                mMinute = minute;
                                mDateEndTimeStr = TimeUtil.pad(mYear)+"-"+TimeUtil.pad(mMonth)+"-"+TimeUtil.pad(mDay)+" "+TimeUtil.pad(mHourOfDay)+":"+TimeUtil.pad(mMinute)+":00";
                                action_publish_end_time = mDateEndTimeStr;
                                tv_action_publish_end_time.setText(mDateEndTimeStr);
                            }
                        }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);
                        timePickerDialog24h.show(getFragmentManager(), "");
                    }
                }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show(getFragmentManager(), "");
                break;

            /**准备参数*/
            case R.id.tv_more:{
                // Checks name, type, start time and content in that order and shows only the first
                // failure. Address and end time are not checked here.
                if(action_publish_name.equals("")){
                    Toast.makeText(ActionPublishActivity.this, "活动名称不能为空", Toast.LENGTH_SHORT).show();
                } else if(action_publish_type.equals("")){
                    Toast.makeText(ActionPublishActivity.this, "活动类型不能为空", Toast.LENGTH_SHORT).show();
                } else if(action_publish_start_time.equals("")){
                    Toast.makeText(ActionPublishActivity.this, "活动开始时间不能为空", Toast.LENGTH_SHORT).show();
                } else if(action_publish_content.equals("")){
                    Toast.makeText(ActionPublishActivity.this, "活动内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // The request is built and sent only when TimeUtil.compare_date returns -1 for
                    // start against end. Any other result shows the time-order toast and sends
                    // nothing.
                    if(TimeUtil.compare_date(mDateStartTimeStr,mDateEndTimeStr) == -1) {
                        //1、准备数据
                        mParams = new HashMap<String, String>();
                        try {

                            // Every value is a String: actionKind goes through String.valueOf,
                            // comperePhone comes from the logged-in user's mobile, and clubId is
                            // added only for the club kind.
                            mParams.put("method", "PublishAction");
                            mParams.put("actionName", action_publish_name);
                            mParams.put("actionType", action_publish_type);
                            mParams.put("actionKind",String.valueOf(actionKind));
                            mParams.put("actionStartTime", action_publish_start_time);
                            mParams.put("actionEndTime", action_publish_end_time);
                            mParams.put("address", action_publish_address);
                            mParams.put("actionContent", action_publish_content);
                            mParams.put("comperePhone", ContactConfig.User.getMobile());
                            mParams.put("activityIcon", activityIcon);
                            if (actionKind == ConstantMap.ACTION_KIND_CLUB) {
                                mParams.put("clubId", clubId);
                            }

                        } catch (Exception e) {
                            mParams.put("method", "PublishAction");
                            mParams.put("actionName", action_publish_name);
                            mParams.put("actionType", action_publish_type);
                            mParams.put("actionKind",String.valueOf(actionKind));
                            mParams.put("actionStartTime", action_publish_start_time);
                            mParams.put("actionEndTime", action_publish_end_time);
                            mParams.put("address", action_publish_address);
                            mParams.put("actionContent", action_publish_content);
                            mParams.put("comperePhone", ContactConfig.User.getMobile());
                            mParams.put("activityIcon", activityIcon);
                            if (actionKind == ConstantMap.ACTION_KIND_CLUB) {
                                mParams.put("clubId", clubId);
                            }

                            e.printStackTrace();
                        }
                        //2、请求
                        PublishAction(mParams);
                    } else {
                        Toast.makeText(ActionPublishActivity.this, "活动时间请在结束时间之前", Toast.LENGTH_SHORT).show();
                    }
                }
            }
                break;
            default:
                break;
        }
    }

    /**活动发布*/
    private void PublishAction(HashMap<String,String> params){
        // POST as a StringRequest. The getParams override at the end supplies params as the form
        // body.
        Request mRequest = new StringRequest(Request.Method.POST, "http://203.0.113.10:9090/gzsns/User",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // An empty or null response does nothing, so the screen stays open.
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject json = new JSONObject(response);
                                // getString throws when either key is missing, which drops into
                                // the catch and shows the generic error toast. A resultCode of
                                // "00" counts as success, and any other code shows the server's
                                // resultMsg.
                                String resultCode = json.getString("resultCode");
                                String resultMsg = json.getString("resultMsg");

                                if (resultCode.equals("00")) {

                                    Toast.makeText(ActionPublishActivity.this, "活动发布成功", Toast.LENGTH_SHORT).show();

                                } else {
                                    Toast.makeText(ActionPublishActivity.this, resultMsg, Toast.LENGTH_SHORT).show();

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(ActionPublishActivity.this,"出现错误，工程师正在修复，请您稍后再试...", Toast.LENGTH_SHORT).show();

                            } finally {
                                // Runs after success, after a server-side failure code and after a
                                // parse failure alike, so any non-empty response closes the
                                // screen.
                                ActionPublishActivity.this.finish();
                            }
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
               // A network failure only shows a toast. The screen and all entered values stay, so
               // the user can tap save again.
               Toast.makeText(ActionPublishActivity.this,"网络异常，请您稍后再试...",Toast.LENGTH_SHORT).show();

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Volley grows the timeout by timeout × multiplier on each retry, so with 1f it doubles.
        // Across the first try and three retries, the timeouts are 20 s, 40 s, 80 s and 160 s.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(20*1000, 3, 1f));
        // Sent through the application-wide request queue. The listeners above then run on the
        // main thread.
        ContactApplication.getRequestQueue().add(mRequest);
    }


    /**回调*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent mIntent) {
        super.onActivityResult(requestCode, resultCode, mIntent);
        // Cancelled pickers, camera or selection screens return early, so earlier choices are
        // kept.
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case ConstantMap.ACTION_PUBLISH_REQUEST_CODE:
                /**选择类别回调*/
                selectedId= mIntent.getStringExtra("selectId");
                selectedName=mIntent.getStringExtra("selectName");
                tv_action_publish_type.setText(selectedName);
                action_publish_type = selectedId;
                break;
            case PHOTO_REQUEST_TAKEPHOTO:

                // startCamera sets tempFilePath before launching the camera, and the camera writes
                // into that file through EXTRA_OUTPUT, so the result intent's data is not read.
                // Size 120 tells startPhotoZoom to use this path as given.
                if (tempFilePath != null) {
                    startPhotoZoom(Uri.fromFile(new File(tempFilePath)), 120,
                            tempFilePath);
                }

                break;

            case PHOTO_REQUEST_GALLERY:

                // Size 130 makes startPhotoZoom resolve the gallery's content Uri to a file path
                // through MediaStore.
                if (mIntent != null)
                    startPhotoZoom(mIntent.getData(), 130, null);
                break;

            case PHOTO_REQUEST_CUT:

                if (mIntent != null) {
                    photo = mIntent.getExtras().getParcelable("data");

                    //压缩图片
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // Quality is derived from the bitmap's in-memory size in whole megabytes. For
                    // example, 2 MB gives count 2 and quality 50, while anything under 1 MB gives
                    // count 0 and quality 100.
                    int count = photo.getByteCount() / 1024 / 1024;
                    int quality = count > 0 ? 100 / count : 100;
                    photo.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                    activityIcon = JavaBase64.encode(baos.toByteArray(),0,baos.toByteArray().length);

                }

                break;
        }

    }

    private void showDialog() {
        // Title, button texts and listeners are set only the first time. Later calls just show the
        // same dialog again.
        if(mDialog==null) {
            mDialog = new Dialog(this,R.style.dialog);
            mDialog.setContentView(R.layout.alert_06);
            mDialog.setCancelable(true);
            ((TextView) mDialog.findViewById(R.id.tv_alert_title)).setText("封面图片");
            ((Button)mDialog.findViewById(R.id.btn_alert_01)).setText("拍照");
            ((Button)mDialog.findViewById(R.id.btn_alert_02)).setText("相册");

            mDialog.findViewById(R.id.btn_alert_01).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button dismisses the dialog before launching, so the dialog is gone
                    // when the camera or gallery result returns.
                    mDialog.dismiss();
                    startCamera();
                }
            });

            mDialog.findViewById(R.id.btn_alert_02).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    // ACTION_PICK over external images. The chosen image's Uri comes back under
                    // PHOTO_REQUEST_GALLERY.
                    Intent intent = new Intent(Intent.ACTION_PICK,null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
                }
            });
        }
        mDialog.show();
    }

    /**
     * 启动摄像头
     */
    private void startCamera() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {

            // The picture directory is created if missing, and the same "card.jpg" path is reused
            // on every capture, so a new photo overwrites the last. The file is created beforehand
            // so the camera has a file Uri to write to.
            File tempPath = new File(ContactContants.PIC_PATH);
            if (!tempPath.exists()) {
                tempPath.mkdirs();
            }

            tempFilePath = tempPath.getPath() + "card.jpg";

            File tempFile = new File(tempFilePath);
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));

            startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 压缩图片并转为Base64作为活动封面
     */
    private void startPhotoZoom(Uri uri, int size, String str) {

        String path=null;
        // size picks the source: 120 means str is already a file path (camera), and 130 means the
        // Uri is resolved through MediaStore (gallery). Any other value leaves path null.
        switch (size) {
            case 120:
                path=str;
                break;

            case 130:
                path=getRealPathFromURI(uri);
                break;
        }

        photo = BitmapFactory.decodeFile(path);
        // When the file cannot be decoded, nothing changes: activityIcon and the label keep their
        // earlier values.
        if (photo == null) {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        File file=new File(path);
        // The file size in whole kilobytes. For example, 750,000 bytes gives 732, which is above
        // 500, so the image is decoded again as RGB_565 (two bytes per pixel) and then shrunk.
        int b=(int)(file.length()/1024);
        if(b>500){
             BitmapFactory.Options options = new BitmapFactory.Options();
             options.inPreferredConfig = Bitmap.Config.RGB_565;
             photo = BitmapFactory.decodeFile(path, options);

        }
        if(b>500){

            File tempPath = new File(ContactContants.PIC_PATH);
            if (!tempPath.exists()) {
                tempPath.mkdirs();
            }

            // This local variable shadows the field of the same name but points at the same
            // "card.jpg" location. The old file is deleted and the bitmap is written as
            // quality-100 JPEG so zaiyasuo can measure its on-disk size.
            String tempFilePath = tempPath.getPath() + "card.jpg";

            File f = new File(tempFilePath);
            if(f.exists()){
                f.delete();
            }

            FileOutputStream out = null;
            try
            {
                out = new FileOutputStream(tempFilePath);
                photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }


            // zaiyasuo keeps shrinking the bitmap and rewriting the file until the file is no
            // larger than 512,000 bytes.
            photo=zaiyasuo(photo,tempFilePath);

        }

        // The final bitmap is compressed again in memory rather than read back from the file. The
        // file only serves to measure size.
        photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        activityIcon = JavaBase64.encode(baos.toByteArray(),0,baos.toByteArray().length);

        image.setText("添加成功");
    }

    //图片压缩
    private Bitmap zaiyasuo(Bitmap bm,String path){

        Matrix matrix = new Matrix();
        File file=new File(path);
        // Each pass scales width and height by 0.6, about 36% of the pixels, rewrites the file and
        // re-measures it. For example, 4000×3000 becomes 2400×1800 and then 1440×1080. Passing
        // true to createBitmap filters the scaled pixels.
        while((file.length()>512000)){  //判断是否大于500K
            if(file.exists()) {
                file.delete();
            }


            matrix.reset();
            matrix.postScale(0.60f, 0.60f); //长和宽放大缩小的比例
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),matrix, true);

            FileOutputStream out = null;
            try
            {
                out = new FileOutputStream(path);
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            file=new File(path);

        }
        return bm;
    }

    /**
     * Looks up the MediaStore DATA column for the Uri. It returns null when the query gives no
     * cursor or no rows.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            // On a fresh cursor, moveToNext lands on the first row, and moveToFirst stays on that
            // same row. The finally block closes the cursor even when a call throws.
            if (null != cursor && cursor.moveToNext()) {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                res = cursor.getString(column_index);
            }
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return res;
    }




    //时间戳相关
    protected final Calendar mCalendar = Calendar.getInstance();
    /**
     * Set once when the activity is constructed. mMonth starts zero-based, but onDateSet replaces
     * it with a one-based month before any string is built.
     */
    protected int mHourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
    protected int mMinute = mCalendar.get(Calendar.MINUTE);
    protected int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
    protected int mMonth = mCalendar.get(Calendar.MONTH);
    protected int mYear = mCalendar.get(Calendar.YEAR);

    /**
     * Stays "" until a time picker completes. The save check passes these to compare_date, while
     * the request sends the matching action_publish_* copies.
     */
    protected String mDateStartTimeStr = "";

    protected String mDateEndTimeStr = "";

}
