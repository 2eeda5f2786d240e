/*
 * Reports whether the screen is on by calling PowerManager.isScreenOn through reflection.
 * isScreenOnSupported looks the method up on first use and caches it in a static field; if the
 * lookup fails, a static flag makes later checks return false without retrying. isScreenOn runs
 * that check first, then invokes the cached method and turns failures into unchecked exceptions.
 */
package net.seldatro.android.device;

import android.content.Context;
import android.os.PowerManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 画面の点灯状態に関するユーティリティです。
 *
 */
public class ScreenPowerUtils {
	/**
	 * リフレクション使用のための準備ができているか否かです。
	 * 
	 * リフレクションでメソッドを取得できなかった場合は false です。
	 * この場合は isScreenOnSupported は常にfalseを返します。
	 */
	private static boolean reflectionAvailable = true;
	
	/**
	 * PowerManagerのisScreenOnメソッドを表すMethodオブジェクトです。
	 */
	private static Method isScreenOnMethod;
	
	/**
	 * isScreenOn関連のAPIが利用可能か否かを確認します。
	 * リフレクションで各種APIが利用できない場合は常にfalseを返します（例外を返しません）。
	 * @return isScreenOn関連のAPIが利用可能か否か
	 */
	public static boolean isScreenOnSupported() {
		if (!reflectionAvailable) {
			return false;
		}
        if (isScreenOnMethod == null) {
            // PowerManagerのメソッド取得
            try {
                isScreenOnMethod = PowerManager.class.getMethod("isScreenOn");
            } catch (Exception e) {
            	// The failure is remembered, so later calls return at the first check without
            	// repeating the lookup.
            	reflectionAvailable = false;
                return false;
            }
        }
        return true;
    }
    
    /**
     * 画面が点灯するか否かを判定します。
     * @param context context
     * @return 画面が点灯していればtrue
     * @throws UnsupportedOperationException 当該Androidではオペレーションが提供されていません。
     * @throws RuntimeException 不測の問題が発生しました。
     */
    public static boolean isScreenOn(Context context) {
    	// This check also fills isScreenOnMethod, so the invoke below never runs with a null
    	// method.
    	if (!isScreenOnSupported()) {
    		throw new UnsupportedOperationException();
    	}
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
            	throw new RuntimeException("Context#getSystemService returned null.");
            }
            // The reflected call returns a boxed Boolean; a null result becomes an exception
            // instead of being unboxed.
            Boolean result = (Boolean) isScreenOnMethod.invoke(powerManager);
            if (result == null) {
            	throw new RuntimeException("PowerManager#isScreenOn returned null.");
            }
            return result;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
        	// 原因の例外が RuntimeException か Error なら、それをそのまま発生させます。
        	Throwable cause = e.getCause();
        	// Unchecked causes are rethrown unchanged so callers see the original exception; other
        	// causes are wrapped.
        	if (cause instanceof RuntimeException) {
        		throw (RuntimeException) cause;
        	}
        	else if (cause instanceof Error) {
        		throw (Error) cause;
        	}
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
}
