/*
 * Wraps a CropImageView from the cropping library as the React Native view "AspectRatioCropView",
 * so JavaScript can set its image and crop-ratio props and send it commands. There are two command
 * ids: "saveImage" (1) and "rotateImage" (2). Results reach JavaScript through one direct event,
 * onImageCrop. Two sources fire it: the view's crop-complete listener and the synchronous save
 * command. Both send either a "uri" with dimensions or a single "error" string.
 */
package ai.tain.reelso.aspectratiocrop;

import android.graphics.Bitmap;
import android.net.Uri;

import com.canhub.cropper.CropImageView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

public class AspectRatioCropViewManager extends SimpleViewManager<CropImageView> {

    /**
     * These ids are the values published by getCommandsMap, and receiveCommand switches on them,
     * so the two must stay in step.
     */
    public static final int SAVE_IMAGE_COMMAND = 1;
    public static final int ROTATE_IMAGE_COMMAND = 2;
    public static final String SAVE_IMAGE_COMMAND_NAME = "saveImage";
    public static final String ROTATE_IMAGE_COMMAND_NAME = "rotateImage";
    public static final String REACT_CLASS = "AspectRatioCropView";
    /**
     * Both the crop listener and every outcome of the save command use this one event name, so
     * JavaScript tells success from failure by whether "error" is present.
     */
    public static final String ON_IMAGE_CROP = "onImageCrop";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected CropImageView createViewInstance(ThemedReactContext reactContext) {
        final CropImageView cropImageView = new CropImageView(reactContext);

        // This class never starts an asynchronous crop itself, so this listener only reports
        // results that the view delivers on its own.
        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                WritableMap event = Arguments.createMap();

                if (result.isSuccessful()) {
                    String uri = result.getUriFilePath(reactContext, true);

                    // A missing path becomes an empty string, so a successful event always carries
                    // a string "uri".
                    event.putString("uri", uri == null ? "" : uri);

                    // When the crop rectangle is null, the code sends zeros so the event always
                    // has x, y, width and height.
                    if(result.getCropRect() != null){
                        event.putInt("x", result.getCropRect().left);
                        event.putInt("y", result.getCropRect().top);
                        event.putInt("width", result.getCropRect().width());
                        event.putInt("height", result.getCropRect().height());
                    }else{
                        event.putInt("x", 0);
                        event.putInt("y", 0);
                        event.putInt("width", 0);
                        event.putInt("height", 0);
                    }
                } else {
                    // This falls back to a fixed message when the result has no throwable, so
                    // "error" is never null.
                    String errorMessage = result.getError() != null ? result.getError().getMessage() : "Unknown error";
                    event.putString("error", errorMessage);
                }

                // The event is keyed by the view's tag, so only the JS component that owns this
                // view receives it.
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), ON_IMAGE_CROP, event);
            }
        });

        return cropImageView;
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // The registrationName maps the native event to the onImageCrop prop on the JS side.
        return MapBuilder.<String, Object>of(
                ON_IMAGE_CROP,
                MapBuilder.of("registrationName", ON_IMAGE_CROP)
        );
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                SAVE_IMAGE_COMMAND_NAME, SAVE_IMAGE_COMMAND,
                ROTATE_IMAGE_COMMAND_NAME, ROTATE_IMAGE_COMMAND
        );
    }

    @Override
    public void receiveCommand(CropImageView view, int commandId, @Nullable ReadableArray args) {
        switch (commandId) {
            case SAVE_IMAGE_COMMAND:
                // Arguments are positional. args[0] is the quality and args[1] asks for PNG. For
                // example, [70] gives JPEG at 70, [100, true] gives PNG, and no args gives JPEG at
                // 90.
                int compressionQuality = 90; // Default quality
                boolean outputPng = false; // Default to JPEG

                if (args != null && args.size() > 0) {
                    compressionQuality = args.getInt(0);
                }

                if (args != null && args.size() > 1) {
                    // Check if output should be PNG (second parameter)
                    outputPng = args.getBoolean(1);
                }

                try {
                    // Get the cropped image as a Bitmap
                    Bitmap croppedBitmap = view.getCroppedImage();

                    // A null bitmap is reported as "Failed to crop image" rather than writing an
                    // empty file.
                    if (croppedBitmap != null) {
                        // Determine file extension based on format
                        String extension = outputPng ? "png" : "jpg";
                        // For PNG, Bitmap.compress ignores the quality value because the format is
                        // lossless.
                        Bitmap.CompressFormat format = outputPng ?
                                Bitmap.CompressFormat.PNG :
                                Bitmap.CompressFormat.JPEG;

                        // Generate a unique filename with UUID
                        String uniqueFileName = "cropped_image_" + UUID.randomUUID().toString() + "." + extension;

                        // Get cache directory
                        File outputDir = view.getContext().getCacheDir();
                        // Files in the cache directory may be deleted by the system when storage
                        // runs low, so JavaScript should copy them if it needs them to last.
                        File outputFile = new File(outputDir, uniqueFileName);

                        // This inner try separates write failures ("Failed to save image") from
                        // failures while getting the crop, which the outer catch reports.
                        try {
                            // Save the bitmap to file
                            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                                croppedBitmap.compress(format, compressionQuality, out);
                                out.flush();
                            }

                            // Send result back to JS
                            WritableMap event = Arguments.createMap();
                            event.putString("uri", "file://" + outputFile.getAbsolutePath());
                            event.putInt("width", croppedBitmap.getWidth());
                            event.putInt("height", croppedBitmap.getHeight());

                            ((ReactContext) view.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(
                                    view.getId(),
                                    ON_IMAGE_CROP,
                                    event
                            );
                        } catch (Exception e) {
                            // Send save error back to JS
                            WritableMap event = Arguments.createMap();
                            event.putString("error", "Failed to save image: " + e.getMessage());

                            ((ReactContext) view.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(
                                    view.getId(),
                                    ON_IMAGE_CROP,
                                    event
                            );
                        }
                    } else {
                        // Send error back to JS
                        WritableMap event = Arguments.createMap();
                        event.putString("error", "Failed to crop image");

                        ((ReactContext) view.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(
                                view.getId(),
                                ON_IMAGE_CROP,
                                event
                        );
                    }
                } catch (Exception e) {
                    // Send error back to JS
                    WritableMap event = Arguments.createMap();
                    event.putString("error", "Error during crop operation: " + e.getMessage());

                    ((ReactContext) view.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(
                            view.getId(),
                            ON_IMAGE_CROP,
                            event
                    );
                }
                break;
            case ROTATE_IMAGE_COMMAND:
                // Rotation defaults to clockwise. Passing false turns the image 90 degrees the
                // other way.
                boolean isRotateRight = true;
                if (args != null && args.size() > 0) {
                    isRotateRight = args.getBoolean(0);
                }
                view.rotateImage(isRotateRight ? 90 : -90);
                break;
        }
    }

    @ReactProp(name = "sourceUrl")
    public void setSourceUrl(CropImageView view, @Nullable String sourceUrl) {
        // A null prop is ignored, so the view keeps showing whatever image it already has.
        if (sourceUrl != null) {
            try {
                // The image loads asynchronously. Any exception thrown while parsing or scheduling
                // is only logged, and no event is sent to JavaScript.
                view.setImageUriAsync(Uri.parse(sourceUrl));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @ReactProp(name = "keepAspectRatio")
    public void setKeepAspectRatio(CropImageView view, boolean keepAspectRatio) {
        // When true, the crop window keeps its proportions while the user resizes it.
        view.setFixedAspectRatio(keepAspectRatio);
    }

    @ReactProp(name = "cropAspectRatio")
    public void setCropAspectRatio(CropImageView view, @Nullable ReadableMap aspectRatio) {
        // Both keys are required. For example, {width: 16, height: 9} sets 16:9, but {width: 16}
        // alone or null clears the ratio.
        if (aspectRatio != null && aspectRatio.hasKey("width") && aspectRatio.hasKey("height")) {
            int aspectRatioX = aspectRatio.getInt("width");
            int aspectRatioY = aspectRatio.getInt("height");
            view.setAspectRatio(aspectRatioX, aspectRatioY);
        } else {
            view.clearAspectRatio();
        }
    }
}
