/*
 * Hosts the OCR camera screen for a BelnovelOCRController. onCreateView puts the peripheral's
 * overlay image from assets over the preview, scaled by its overlay factor. onResume opens
 * StandInCamera with this fragment as listener and onPause closes it, and each frame reaching
 * onFrame is shown in the preview and then passed to the controller's processFrame. setController
 * must be called before the view is created, or no overlay is loaded and frames only reach the
 * preview.
 */
package com.belnovel.mobile.ocr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.belnovel.common.BelnovelLog;
import com.belnovel.stubs.camera.StandInCamera;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Shows the camera with the peripheral's overlay and hands each frame to its controller while
 * resumed
 */
public class BelnovelOCRFragment extends Fragment implements StandInCamera.FrameListener {

    private BelnovelOCRController controller;
    private ImageView preview;

    void setController(BelnovelOCRController controller) {
        this.controller = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ocr, container, false);
        preview = view.findViewById(R.id.ocr_preview);
        ImageView overlay = view.findViewById(R.id.ocr_overlay);

        OCRPeripheral peripheral = controller == null ? null : controller.getPeripheral();
        if (peripheral != null) {
            // try-with-resources closes the asset stream. A missing or unreadable overlay is only
            // logged, and the view is returned without it.
            try (InputStream in = requireContext().getAssets().open(peripheral.getOverlayImagePath())) {
                overlay.setImageBitmap(BitmapFactory.decodeStream(in));
                // The same factor scales both axes, so the overlay keeps its aspect ratio.
                overlay.setScaleX(peripheral.getOverlayScaleFactor());
                overlay.setScaleY(peripheral.getOverlayScaleFactor());
            } catch (IOException ex) {
                BelnovelLog.e(ex);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        StandInCamera.open(this);
    }

    @Override
    public void onPause() {
        // The camera is closed before super.onPause, the reverse of the order used in onResume.
        StandInCamera.close(this);
        super.onPause();
    }

    @Override
    public void onFrame(Bitmap frame, Map<String, String> values) {
        // The preview shows every frame, even when no controller is set to read values from it.
        preview.setImageBitmap(frame);
        if (controller != null) {
            controller.processFrame(frame, values);
        }
    }
}
