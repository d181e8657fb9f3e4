/*
 * Shows a camera preview on a SurfaceView and tries to read a QR code from every preview frame,
 * then hands the first decoded text and the stored uid to QRCodeTask.loadScanResult. Lifecycle,
 * surface and layout callbacks all lead into updateCamera, which opens the camera only when all
 * its conditions hold and releases it otherwise, so calling it repeatedly is harmless. The
 * decoding flag allows one scan per resume.
 */
package com.zxing;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mellador.teaching.R;
import com.mellador.teaching.util.ConfigUtils;

import java.io.IOException;

/**
 * 扫描页面：相机预览，逐帧识别二维码，识别到的内容交给 QRCodeTask.loadScanResult。
 * The camera is open only while the fragment is resumed, its surface exists and the tab shows it.
 */
public class ScanFragment extends Fragment implements SurfaceHolder.Callback,
		Camera.PreviewCallback, ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * One reader serves every frame. Frames arrive on the looper of the thread that opened the
	 * camera, here the main thread, so the reader is never used from two threads at once.
	 */
	private final QRCodeReader reader = new QRCodeReader();

	private SurfaceHolder holder;

	/**
	 * True between surfaceCreated and surfaceDestroyed, the only span in which setPreviewDisplay
	 * has a surface to draw on.
	 */
	private boolean hasSurface;

	private Camera camera;

	/**
	 * Cleared by the first decoded code, set again by the next onResume.
	 */
	private boolean decoding;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_scan, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		holder = ((SurfaceView) view.findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
		// MainActivity's TabHost hides this view when another tab is chosen; that only shows in
		// the layout pass, and the SurfaceView keeps its surface.
		view.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	public void onDestroyView() {
		// This runs before super.onDestroyView, while getView still returns the view.
		// Unregistering both listeners keeps layout and surface events of a discarded view from
		// reaching updateCamera.
		getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
		holder.removeCallback(this);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set before updateCamera so that frames from a newly opened camera are decoded.
		decoding = true;
		updateCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		releaseCamera();
	}

	@Override
	public void onGlobalLayout() {
		updateCamera();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		hasSurface = true;
		updateCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		hasSurface = false;
		releaseCamera();
	}

	private void updateCamera() {
		// If any condition fails, the camera is released, so a pause, a lost surface or a hidden
		// tab each close it. When all conditions hold and a camera is already open, the call does
		// nothing.
		if (!isResumed() || !hasSurface || !getView().isShown()) {
			releaseCamera();
			return;
		}
		if (camera != null) {
			return;
		}
		try {
			// Camera.open returns null when the device has no back-facing camera. The following
			// setPreviewDisplay then throws NullPointerException, which the RuntimeException
			// branch catches.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			// The camera is missing, held by another app or refused.
			e.printStackTrace();
			// Releases a camera that opened but failed at a later step, so the field is null again
			// and the next updateCamera can retry.
			releaseCamera();
			Toast.makeText(getActivity(), "无法打开相机", Toast.LENGTH_SHORT).show();
		}
	}

	private void releaseCamera() {
		if (camera == null) {
			return;
		}
		// The callback is cleared before release so that no further frame reaches onPreviewFrame.
		// Nulling the field lets updateCamera open the camera again.
		camera.stopPreview();
		camera.setPreviewCallback(null);
		camera.release();
		camera = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!decoding) {
			return;
		}
		// NV21: the first width * height bytes are the luminance plane.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop is the whole frame and is not mirrored. For a 640×480 preview that reads the
		// first 307200 bytes and ignores the chroma bytes after them.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No readable QR code in this frame.
			return;
		}
		// Cleared before the hand-off, so frames that arrive while loadScanResult runs are
		// skipped.
		decoding = false;
		try {
			new QRCodeTask().loadScanResult(getActivity(), result.getText(),
					ConfigUtils.getInstance(getActivity()).getUid());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
