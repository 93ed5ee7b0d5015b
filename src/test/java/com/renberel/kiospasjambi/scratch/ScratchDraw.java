package com.renberel.kiospasjambi.scratch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.admin.AdminSalesTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.backend.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchDraw {
    public static void draw(Activity a, String name) throws Exception {
        View w = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b); c.drawColor(Color.WHITE); w.draw(c);
        try (FileOutputStream o = new FileOutputStream("target/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    public static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        int[] l = new int[2]; v.getLocationInWindow(l);
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + " " + l[0] + "," + l[1] + " " + v.getWidth() + "x" + v.getHeight() + t);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
    }

    @Test @Config(shadows = AdminSalesTest.AdminBuild.class)
    public void admin() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StubServer server = Backend.start();
        Backend.signIn("ani");
        AppViewActivity activity = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        Backend.settle(server);
        draw(activity, "scratch_admin");
        dump(activity.getWindow().getDecorView(), "");
    }

    @Test
    public void account() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("budi");
        AppViewActivity activity = com.renberel.kiospasjambi.home.Screen.launchAndTap(server, "Akun Saya");
        Backend.settle(server);
        draw(activity, "scratch_home_account");
    }
}
