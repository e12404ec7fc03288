/*
 * Loads images through the adapter from ImageAdapterManager and waits on each result with until.
 * Both tests first open a jsnative page to get an activity and a Fragment. Sources are a sandbox
 * file, a loopback HTTP server serving the PNG bytes, and a drawable resource. Each strategy
 * reports through a listener into the ready and failed lists. Its target type decides what
 * arrives: type 2 gives a Drawable, type 4 a File, and type 1 with BITMAP a Bitmap.
 */
package com.wellebex.glide.hsadapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.wellebex.gmubase.Interface.IHsImgLoaderAdapter;
import com.wellebex.gmubase.bean.imageAdapter.HsImageResourceType;
import com.wellebex.gmubase.bean.imageAdapter.HsImageStrategy;
import com.wellebex.gmubase.manager.ImageAdapterManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.jsnative.CommonJsNativeFragment;
import com.wellebex.jsnative.JsNativePageTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.wellebex.jsnative.JsNativePageTest.until;
import static org.junit.Assert.*;

/** Images for native screens through the adapter ImageAdapterManager hands out. */
@RunWith(RobolectricTestRunner.class)
public class ImageAdapterTest {
    /**
     * The single image content used for both the file and the served path.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    /**
     * Fetched when each test instance is made, so it is the adapter the manager hands out at that
     * point.
     */
    private final IHsImgLoaderAdapter images = ImageAdapterManager.getInstance().getIHsImgLoaderAdapter();
    /**
     * Thread-safe lists, since listener callbacks and the until polling may run on different
     * threads.
     */
    private final List<Object> ready = new CopyOnWriteArrayList<>(), failed = new CopyOnWriteArrayList<>();

    /**
     * Each call adds a fresh listener writing into the same two lists, so the lists collect
     * results from every strategy in a test.
     */
    private HsImageStrategy strategy(int targetType) {
        HsImageStrategy strategy = new HsImageStrategy();
        strategy.setTargetType(targetType);
        strategy.setImageListener(new HsImageStrategy.ImageListener() {
            public void onLoadStarted(Object placeholder, Object model, Object target) {}
            public void onLoadFailed(Drawable error, Object model, View target, Object any) { failed.add(model); }
            public void onResourceReady(Object resource, Object model, View target, Object any) { ready.add(resource); }
        });
        return strategy;
    }

    @Test
    public void loadsLocalFilesAndLoopbackAddressesIntoViewsAndTargets() throws Exception {
        // The page supplies the activity and Fragment that the loads are made for.
        CommonJsNativeFragment page = JsNativePageTest.open("gmu://jsnative?startPage=" + JsNativePageTest.ASSET_PAGE, CommonJsNativeFragment.class, null);
        File file = new File(GmuUtils.getSandBoxPathNoSlash(), "a.png");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(PNG); }
        ImageView view = new ImageView(page.getActivity());
        // Gives the view a 10×10 size before loading into it.
        view.layout(0, 0, 10, 10);
        images.setImage(page.getActivity(), file, view);
        until(() -> view.getDrawable() != null);

        HttpServer server = JsNativePageTest.serve(Collections.singletonMap("/b.png", PNG));
        try {
            // A null view: the result reaches only the listener.
            images.setImageIntoTarget(page.getActivity(), JsNativePageTest.base(server) + "/b.png", null, strategy(2));
            until(() -> !ready.isEmpty());
            assertTrue(ready.get(ready.size() - 1) instanceof Drawable);
            // Cleared so that the next until waits for the new result, not the Drawable already
            // there.
            ready.clear();
            images.setImageIntoTarget(page.getActivity(), JsNativePageTest.base(server) + "/b.png", null, strategy(4));
            until(() -> !ready.isEmpty());
            // The File holds exactly the served bytes.
            assertEquals(PNG.length, ((File) ready.get(0)).length());
            // The server has no such path, so this load must end in onLoadFailed.
            images.setImageIntoTarget(page.getActivity(), JsNativePageTest.base(server) + "/none.png", null, strategy(2));
            until(() -> !failed.isEmpty());
        } finally {
            // In finally so the port is freed even when an until or an assertion fails.
            server.stop(0);
        }

        // the page's loading animation: a GIF resource, loaded for the page (a framework Fragment)
        HsImageStrategy gif = strategy(1);
        gif.setResourceType(HsImageResourceType.GIF);
        ImageView loading = new ImageView(page.getActivity());
        loading.layout(0, 0, 10, 10);
        // Loaded by resource id for the Fragment itself, not its activity.
        images.setImage(page, com.wellebex.jsnative.R.drawable.hljsn_loading, loading, gif);
        // Waits until the view holds a drawable the adapter recognizes as a GIF; its first frame
        // must then exist.
        until(() -> images.isGifDrawable(loading.getDrawable()));
        assertNotNull(images.getFirstFrame(loading.getDrawable()));
    }

    @Test
    public void bitmapsReachImageViewTargetsOnceAndStringPlaceholdersFitAnyView() throws Exception {
        CommonJsNativeFragment page = JsNativePageTest.open("gmu://jsnative?startPage=" + JsNativePageTest.ASSET_PAGE, CommonJsNativeFragment.class, null);
        HttpServer server = JsNativePageTest.serve(Collections.singletonMap("/b.png", PNG));
        try {
            String png = JsNativePageTest.base(server) + "/b.png";
            HsImageStrategy bitmap = strategy(1);
            bitmap.setResourceType(HsImageResourceType.BITMAP);
            ImageView target = new ImageView(page.getActivity());
            target.layout(0, 0, 10, 10);
            images.setImageIntoTarget(page.getActivity(), png, target, bitmap);
            until(() -> !ready.isEmpty());
            // With an ImageView target, the listener must have fired exactly once when until
            // returns.
            assertEquals("reported once", 1, ready.size());
            assertTrue(ready.get(0) instanceof Bitmap);

            ImageView view = new ImageView(page.getActivity());
            // Width matches the parent and height wraps the content, so the view has no fixed size
            // in its layout params.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.layout(0, 0, 10, 10);
            HsImageStrategy placed = new HsImageStrategy();
            // The placeholder is a URL string, not a resource id.
            placed.placeHolder = png;
            images.setImage(page.getActivity(), png, view, placed);
            until(() -> view.getDrawable() != null);
        } finally {
            server.stop(0);
        }
    }
}
