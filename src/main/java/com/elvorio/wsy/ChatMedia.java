/*
 * Collects media for a chat input bar and hands each result to the abstract send(type, content,
 * localPath, extra). album, camera, video and location start picker activities with fixed request
 * codes, and result() turns their replies into one or more send calls. A non-empty localPath marks
 * a file that must still pass through upload(), which posts it as a multipart form and delivers
 * the server reply to the given Handler. recorder, voicePath and voiceStart are shared by the
 * voice methods, so startVoice must run before sendVoice or stopVoice.
 */
package com.elvorio.wsy;

import static com.elvorio.wsy.chattingLogActivity.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.selrivo.MyUtil;
import org.selrivo.baidumap.LocationActivity;
import org.selrivo.net.CallUtils;
import org.selrivo.net.NetConfiguration;
import org.selrivo.net.RetrofitUtils;

// 聊天窗口与平台聊天共用的输入栏功能: 选图、拍照、录视频、选位置、录音, 结果交给 send (localPath 不为空的要先 upload)
abstract class ChatMedia {
	/**
	 * result() tells the pickers apart only by these codes, so the owning activity must pass its
	 * onActivityResult arguments through unchanged.
	 */
	static final int REQ_ALBUM = 1, REQ_CAMERA = 2, REQ_VIDEO = 3, REQ_LOCATION = 4;
	final MyBaseActivity a;
	/**
	 * Null while not recording or when startVoice failed; stopVoice returns 0 in that case.
	 */
	MediaRecorder recorder;
	String voicePath;
	long voiceStart;

	ChatMedia(MyBaseActivity a) {
		this.a = a;
	}

	abstract void send(int type, String content, String localPath, String extra);

	// 图片存放的目录
	String dir() {
		return a.myglobal.cache_path;
	}

	void album() {
		// The selector allows up to 9 pictures per pick.
		a.startActivityForResult(new Intent(a, MultiImageSelectorActivity.class).putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 9), REQ_ALBUM);
	}

	void camera() {
		a.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_CAMERA);
	}

	void video() {
		// The capture activity is told to write to a new file in the cache path named by nanoTime.
		a.startActivityForResult(new Intent(a, videoCaptureActivity.class).putExtra("save_path", a.myglobal.cache_path + System.nanoTime() + ".mp4"), REQ_VIDEO);
	}

	void location() {
		a.startActivityForResult(new Intent(a, LocationActivity.class).putExtra("call_type", LocationActivity.MODE_SET_POSITION), REQ_LOCATION);
	}

	void result(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers and replies without data produce no message.
		if (resultCode != Activity.RESULT_OK || data == null) return;
		if (requestCode == REQ_ALBUM) {
			// Each chosen path becomes its own picture message, in the order the selector returns
			// them.
			for (String path : data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT)) sendPicture(null, path);
		} else if (requestCode == REQ_CAMERA) {
			// With no output URI the camera returns only a small bitmap in the "data" extra, which
			// sendPicture then saves.
			sendPicture((Bitmap) data.getExtras().get("data"), null);
		} else if (requestCode == REQ_VIDEO) {
			// 缩略图与视频同名 (.jpg), 先传; 取不到缩略图就只传视频
			String path = data.getStringExtra("path"), thumb = NetConfiguration.getLocalVideoThumbnail(path);
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			// Without a thumbnail the height/width ratio falls back to "1".
			if (bitmap == null || !MyUtil.saveBitmapToFile(bitmap, thumb)) send(MSG_TYPE_VIDEO, "", path, "1");
			else {
				// The thumbnail is sent before the video so the send queue uploads it first.
				send(MSG_TYPE_THUMB, "", thumb, "");
				send(MSG_TYPE_VIDEO, "", path, ratio(bitmap.getWidth(), bitmap.getHeight()));
			}
		} else if (requestCode == REQ_LOCATION) {
			send(MSG_TYPE_POSITION, data.getStringExtra("address"), "", data.getStringExtra("latitude") + "," + data.getStringExtra("longitude"));
		}
	}

	// 图片存到 dir() 再发送, extra 为高宽比
	void sendPicture(Bitmap bitmap, String src) {
		// Every picture gets a new file in dir(), so the original path is never sent.
		String path = dir() + System.nanoTime() + ".jpg";
		// A null bitmap means the picture already exists at src and is copied; otherwise the
		// bitmap is saved.
		if (bitmap == null) MyUtil.copyFile(src, path);
		else MyUtil.saveBitmapToFile(bitmap, path);
		BitmapFactory.Options op = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without loading the pixels.
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, op);
		send(MSG_TYPE_PICTURE, "", path, ratio(op.outWidth, op.outHeight));
	}

	/**
	 * Returns height divided by width, e.g. 640 wide and 480 high gives "0.75"; a width of zero or
	 * less, as after a failed decode, gives "1".
	 */
	static String ratio(int w, int h) {
		return w > 0 ? "" + (float) h / w : "1";
	}

	// 上传消息文件, 结果以 CallUtils.uploadMsgFile (缩略图 uploadVideoThumb) 交给 h
	void upload(Handler h, String path, int type, int isGroup) {
		String name = new File(path).getName();
		Map<String, RequestBody> args = new HashMap<String, RequestBody>();
		// Flat key/value pairs: each even index is a form field name and the next one is its
		// value.
		String[] kv = {"fileName", name, "fileType", "" + type, "isGroup", "" + isGroup, "actionIndex", "" + a.myglobal.user.getUserIdx()};
		for (int i = 0; i < kv.length; i += 2) args.put(kv[i], RequestBody.create(MediaType.parse("text/plain"), kv[i + 1]));
		// The file name serves both as the fileName field and as the name of the file part.
		MultipartBody.Part file = MultipartBody.Part.createFormData("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), new File(path)));
		// Thumbnails go to their own endpoint with a different result code for the handler.
		if (type == MSG_TYPE_THUMB) RetrofitUtils.Request(a, CallUtils.uploadVideoThumb, RetrofitUtils.createApi(a, CallUtils.uploadVideoThumb.class).getCall(args, file), h);
		else RetrofitUtils.Request(a, CallUtils.uploadMsgFile, RetrofitUtils.createApi(a, CallUtils.uploadMsgFile.class).getCall(args, file), h);
	}

	// 按住语音键开始录音
	void startVoice() {
		voicePath = a.myglobal.cache_path + System.nanoTime() + ".amr";
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(voicePath);
			recorder.prepare();
			recorder.start();
			// The start time is set only after start() succeeds.
			voiceStart = System.currentTimeMillis();
		} catch (Exception e) {
			// On any failure recorder stays null, so stopVoice returns 0 and sendVoice sends
			// nothing.
			recorder = null;
		}
	}

	// 松开语音键: 不足 1 秒不发, 返回是否发出
	boolean sendVoice() {
		// Seconds are truncated, e.g. 1999 ms gives 1 and 999 ms gives 0, which is not sent.
		long seconds = stopVoice();
		if (seconds >= 1) send(MSG_TYPE_VOICE, "", voicePath, "" + seconds);
		return seconds >= 1;
	}

	long stopVoice() {
		if (recorder == null) return 0;
		try {
			// stop() throws when called before any audio was recorded; it is swallowed so
			// release() still runs.
			recorder.stop();
		} catch (RuntimeException e) {}
		recorder.release();
		recorder = null;
		// Integer division floors the elapsed milliseconds to whole seconds.
		return (System.currentTimeMillis() - voiceStart) / 1000;
	}
}
