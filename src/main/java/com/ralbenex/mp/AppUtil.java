/*
 * Groups small static helpers used across the app: a Handler that forwards messages only while its
 * owner is still reachable, locale lookup with an en_US fallback, settings kept in one private
 * SharedPreferences file, a base class of empty service hooks, simple holder types and a xorshift
 * random generator. The types share no state with each other. Each Prefs call opens the same
 * preferences file by name, so a value written by a setter is read back by the matching getter.
 */
package com.ralbenex.mp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Locale;

public abstract class AppUtil
{
	/**
	 * Holds its owner only weakly, so the handler's own reference does not keep the owner alive.
	 * Once the owner is collected, handleMessage drops every message instead of calling dispatch.
	 */
	public static abstract class WeakHandler extends Handler
	{
		public WeakReference<Object> ownerRef;

		public WeakHandler(Object owner)
		{
			ownerRef=new WeakReference<Object>(owner);
		}

		// implemented by subclasses to receive the messages
		public abstract void dispatch(Object owner, Message msg);

		@Override
		public void handleMessage(Message msg)
		{
			Object owner=ownerRef.get();
			if (owner!=null)
			{
				dispatch(owner, msg);
			}
		}
	}

	/**
	 * Uses the first entry of the configuration's locale list on API 24 and later, and the older
	 * single locale field below that. A null result from either path becomes "en_US".
	 */
	public static String getLocaleName(Context ctx)
	{
		// Report locale
		Locale locale=null;
		if (NeutronMP.isSdkAtLeast24())
		{
			locale=AppUtil.getCurrentLocale(ctx);
		}
		else
		{
			locale=ctx.getResources().getConfiguration().locale;
		}

		return (locale!=null ? locale.toString() : ("en_US"));
	}

	public static Locale getCurrentLocale(Context ctx)
	{
		Locale l=null;
		// getLocales exists only from API 24, so any Throwable, including one for a method absent
		// on older systems, yields null instead of propagating.
		try
		{
			l=ctx.getResources().getConfiguration().
				getLocales().get(0);
		}
		catch (Throwable ee)
		{
			l=null;
		}
		return l;
	}

	/**
	 * All accessors open the same private file. Setters use commit, which writes synchronously,
	 * and ignore its result. Getters return false, or null for the id, when the key is absent.
	 */
	public static abstract class Prefs
	{
		public static void setPrivacyPolicyRequested(
			Context ctx, boolean requested)
		{
			SharedPreferences sp=
				ctx.getSharedPreferences(
					"com.ralbenex.mp.SHARED_PREFS", Context.MODE_PRIVATE);
			if (sp==null)
			{
				return;
			}
			SharedPreferences.Editor e=sp.edit();
			e.putBoolean("PrivacyPolicyRequested", requested);
			e.commit();
		}

		public static boolean isPrivacyPolicyRequested(Context ctx)
		{
			SharedPreferences sp=
				ctx.getSharedPreferences(
					"com.ralbenex.mp.SHARED_PREFS", Context.MODE_PRIVATE);
			if (sp==null)
			{
				return false;
			}

			return sp.getBoolean("PrivacyPolicyRequested", false);
		}

		public static void setMediaButtonEnabled(
			Context ctx, boolean on)
		{
			SharedPreferences sp=
				ctx.getSharedPreferences(
					"com.ralbenex.mp.SHARED_PREFS", Context.MODE_PRIVATE);
			if (sp==null)
			{
				return;
			}
			SharedPreferences.Editor e=sp.edit();
			e.putBoolean("MediaButton", on);
			e.commit();
		}

		public static boolean isMediaButtonEnabled(Context ctx)
		{
			SharedPreferences sp=
				ctx.getSharedPreferences(
					"com.ralbenex.mp.SHARED_PREFS", Context.MODE_PRIVATE);
			if (sp==null)
			{
				return false;
			}

			return sp.getBoolean("MediaButton", false);
		}

		public static void setAndroidId(Context ctx, String id)
		{
			SharedPreferences sp=
				ctx.getSharedPreferences(
					"com.ralbenex.mp.SHARED_PREFS", Context.MODE_PRIVATE);
			if (sp==null)
			{
				return;
			}
			SharedPreferences.Editor e=sp.edit();
			e.putString("android_id", id);
			e.commit();
		}

		public static String getAndroidId(Context ctx)
		{
			SharedPreferences sp=
				ctx.getSharedPreferences(
					"com.ralbenex.mp.SHARED_PREFS", Context.MODE_PRIVATE);
			if (sp==null)
			{
				return null;
			}

			return sp.getString("android_id", null);
		}

		public static void setAllFilesAccessPermission(Context ctx, boolean allow)
		{
			SharedPreferences sp=
				ctx.getSharedPreferences(
					"com.ralbenex.mp.SHARED_PREFS", Context.MODE_PRIVATE);
			if (sp==null)
			{
				return;
			}
			SharedPreferences.Editor e=sp.edit();
			e.putBoolean("AllFilesAccessPermission", allow);
			e.commit();
		}


	}

	/**
	 * Base with empty hooks for subclasses to override. Both onCreate and onStart route to onInit,
	 * so an overriding onInit runs on each of those calls.
	 */
	public static class ServiceCallbacks
	{
		public void onInit(Context ctx)
		{

		}

		public void onCreate(Context ctx)
		{
			onInit(ctx);
		}

		public void onStateChanged(NeutronMPService svc, boolean init)
		{

		}

		public void onStart(NeutronMPService svc)
		{
			onInit(svc);
		}
	}

	public static class Pair
	{
		public final Object first;
		public final Object second;

		public static Pair of(Object first, Object second)
		{
			return new Pair(first, second);
		}

		public Pair(Object first, Object second)
		{
			this.first=first;
			this.second=second;
		}
	}

	/**
	 * Each nextLong step XORs the state with itself shifted left 13, arithmetic right 7 and left
	 * 17, then stores the result. From state 1 it returns 8257 XOR (8257 shifted left 17), which
	 * is 1082269761. A state of 0 stays 0, so a seed of 0 passed to the seeded constructor makes
	 * every result 0.
	 */
	public static class XorShiftRandom
	{
		public static final long startTime=System.currentTimeMillis();

		public long state;

		public XorShiftRandom()
		{
			// XOR of the class load time with the nanosecond clock, so the seed is not 0, which
			// would yield only zeros.
			state=startTime^System.nanoTime();
		}

		public XorShiftRandom(long seed)
		{
			state=seed;
		}

		public long nextLong()
		{
			long x=state;
			x^=(x<<13);
			x^=(x>>7);
			x^=(x<<17);
			state=x;
			return x;
		}

		public int nextInt()
		{
			long v=nextLong();
			// Folds the high 32 bits into the low 32 before truncating, so both halves affect the
			// int. For 1082269761 the high half is 0 and the value passes through unchanged.
			return (int)(v^(v>>32));
		}
	}

	public static class IntPair
	{
		public int first;
		public int second;

		public IntPair(int first, int second)
		{
			this.first=first;
			this.second=second;
		}
	}

	public static class IntBox
	{
		public int value;

		/**
		 * Both accessors synchronize on the box, so a value set on one thread is seen by getValue
		 * on another.
		 */
		public synchronized void setValue(int v)
		{
			value=v;
		}

		public synchronized int getValue()
		{
			return value;
		}

		public IntBox(int value)
		{
			this.value=value;
		}
	}
}
