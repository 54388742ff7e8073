package com.mellavan.omp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellavan.omp.stub.BusinessServer;
import com.mellavan.omp.stub.CaGateway;
import com.mellavan.omp.stub.LicenceServer;
import com.mellavan.omp.stub.LocalHost;
import com.mellavan.omp.stub.PortalSignIn;
import com.mellavan.omp.stub.StubCa;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: starts the server stand-ins on a LocalHost (licence server, portal sign-in with the demo account
 * demo / Demo1234, CA gateway, business server) and points the JVM's host settings at it, then launches each
 * MAIN/LAUNCHER activity of the manifest, renders it to target/&lt;activity&gt;.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        LocalHost host = LicenceServer.register(new LocalHost().useAsProxy());
        PortalSignIn.register(host).add(new PortalSignIn.User("demo", "Demo1234", "1", "91110000MA0000000X", "1", "示例科技有限公司"));
        new CaGateway(new StubCa()).register(host);
        new BusinessServer(host);
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0)) {
            Intent launch = new Intent(main).setClassName(context, info.activityInfo.name);
            Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/" + launcher.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + launcher.getName() + ", screen saved to " + png.getAbsolutePath());
            printTexts(root);
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
