/*
 * Static helpers that share no state: float and integer linear scaling, string assembly through
 * StringBuilder or concatenation, FrameLayout layout-params setup, reading a binder-backed
 * IObjectWrapper from a Parcel, creating a RemoteException after logging, and null-checked
 * insertion into a callback map.
 */
package app.util;

import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.LogUtils;
import app.prefs.ShareVpnSettings;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.GmsCallback;

import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.anko.internals.AnkoInternals;
import org.xmlpull.v1.XmlPullParser;

/**
 * 公用方法
 */
public class CommonUtils {
    /**
     * Shifts value by start, scales by ratio, then adds offset. For value 5, start 1, ratio 2 and
     * offset 3 the result is (5 - 1) * 2 + 3 = 11.
     */
    public static float scaleOffset(float value, float start, float ratio, float offset) {
        return ((value - start) * ratio) + offset;
    }

    /**
     * Multiplies before dividing, and int division truncates toward zero: value 7, numerator 3,
     * denominator 2 and offset 1 give 21 / 2 = 10, plus 1 = 11. A zero denominator throws
     * ArithmeticException, and a large value * numerator can overflow int before the division.
     */
    public static int scaleInt(int value, int numerator, int denominator, int offset) {
        return ((value * numerator) / denominator) + offset;
    }

    /**
     * The message and cause go only to the error log. The returned exception carries neither.
     */
    public static RemoteException newRemoteException(String message, Throwable cause) {
        // Logs at level 4 under the settings tag, joining message and cause with one space; a null
        // cause prints as null.
        LogUtils.INSTANCE.log(ShareVpnSettings.INSTANCE.getTag(), 4, message + " " + cause);
        return new RemoteException();
    }

    /**
     * The parcel is recycled after the binder is read, so the caller must not use it after this
     * call.
     */
    public static IObjectWrapper readRemoteService(Parcel parcel) {
        IObjectWrapper remoteService = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return remoteService;
    }

    public static Object invokeWithContext(AnkoInternals ankoInternals, ViewManager manager, int themeResId, Function1 initView) {
        // Resolves the context behind manager, wraps it with themeResId when needed, and returns
        // whatever initView produces from that context.
        return initView.invoke(ankoInternals.wrapContextIfNeeded(ankoInternals.getContext(manager), themeResId));
    }

    /**
     * sizeHint only sets the builder's starting capacity and does not cap the result; prefix id
     * with i of 3 gives id3.
     */
    public static String buildString(int sizeHint, String prefix, int i) {
        return (new StringBuilder(sizeHint)).append(prefix).append(i).toString();
    }

    public static String buildMixed(int sizeHint, String prefix, int i, String s, int j) {
        return (new StringBuilder(sizeHint)).append(prefix).append(i).append(s).append(j).toString();
    }

    public static String buildStrings(int sizeHint, String prefix, String s) {
        return (new StringBuilder(sizeHint)).append(prefix).append(s).toString();
    }

    public static String buildThreeStrings(int sizeHint, String prefix, String s, String s1) {
        return (new StringBuilder(sizeHint)).append(prefix).append(s).append(s1).toString();
    }

    public static String buildFourStrings(int sizeHint, String prefix, String s, String s1, String s2) {
        return (new StringBuilder(sizeHint)).append(prefix).append(s).append(s1).append(s2).toString();
    }

    /**
     * Mutates the caller's builder: the view's toString is appended, and the whole accumulated
     * text is returned, not just the added part.
     */
    public static String appendViewInfo(RecyclerView recyclerView, StringBuilder objectRef) {
        objectRef.append(recyclerView);
        return objectRef.toString();
    }

    public static String concatInt(String prefix, int i) {
        return prefix + i;
    }

    public static String concatIntSuffix(String prefix, int i, String s) {
        return prefix + i + s;
    }

    public static String concatView(String prefix, View v) {
        return prefix + v;
    }

    public static String concatFragment(String prefix, Fragment fragment, String s) {
        return prefix + fragment + s;
    }

    public static String concat(String prefix, String s) {
        return prefix + s;
    }

    public static String concat3(String prefix, String s, String s2) {
        return prefix + s + s2;
    }

    public static String appendTwo(StringBuilder builder, String s, String s1) {
        builder.append(s);
        builder.append(s1);
        return builder.toString();
    }

    public static String appendPosition(XmlPullParser parser, StringBuilder sb, String action) {
        sb.append(parser.getPositionDescription());
        sb.append(action);
        return sb.toString();
    }

    public static StringBuilder newBuilder(String prefix) {
        return new StringBuilder().append(prefix);
    }

    /**
     * w, h and g become the width, height and gravity of a new FrameLayout.LayoutParams that
     * replaces any params the view had.
     */
    public static void setFrameParams(int w, int h, int g, View view) {
        view.setLayoutParams(new FrameLayout.LayoutParams(w, h, g));
    }

    /**
     * init runs on the params before they are set, so its changes take effect when the view
     * receives them.
     */
    public static void setFrameParamsWith(int w, int h, int g, Function1 init, View view) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h, g);
        init.invoke(layoutParams);
        view.setLayoutParams(layoutParams);
    }

    public static void setFrameSize(int w, int h, View view) {
        view.setLayoutParams(new FrameLayout.LayoutParams(w, h));
    }

    public static void setFrameSizeWith(int w, int h, Function1 init, View view) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
        init.invoke(layoutParams);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Each checkNotNullParameter call takes a value and the name to report: sqlType is checked
     * under name and callback under message, and a null value throws before the map is touched.
     * Only handler is stored, keyed by eventName, and an existing key is overwritten in place.
     */
    public static void putCallback(String sqlType, String name, GmsCallback callback, String message, LinkedHashMap handlers, String eventName, GmsCallback handler) {
        Intrinsics.checkNotNullParameter(sqlType, name);
        Intrinsics.checkNotNullParameter(callback, message);
        handlers.put(eventName, handler);
    }

    public static int lengthPlus(String value, int a) {
        // String.valueOf turns a null String into the four-character text null, so a null value
        // with a of 1 gives 5, and abc with a of 2 also gives 5.
        return String.valueOf(value).length() + a;
    }

    public static StringBuilder newBuilderWith(int sizeHint, String prefix, String s, String s2, String s3) {
        // Returns the builder rather than a String, so callers can keep appending.
        return new StringBuilder(sizeHint).append(prefix).append(s).append(s2).append(s3);
    }
}
