/*
 * Replacement for the support library's NotificationCompat: Maven Central's support-v4:r7 lacks
 * Builder.build() and BigTextStyle. The called members hand on to the framework's Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder mBuilder;

		public Builder(Context context) {
			mBuilder = new Notification.Builder(context);
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Builder setDefaults(int defaults) {
			mBuilder.setDefaults(defaults);
			return this;
		}

		public Builder setTicker(CharSequence text) {
			mBuilder.setTicker(text);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setNumber(int number) {
			mBuilder.setNumber(number);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			mBuilder.setLargeIcon(icon);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			mBuilder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setOngoing(boolean ongoing) {
			mBuilder.setOngoing(ongoing);
			return this;
		}

		/**
		 * Calls the framework's Notification.BigTextStyle directly. The support library instead
		 * skips styles on releases that lack them.
		 */
		public Builder setStyle(BigTextStyle style) {
			mBuilder.setStyle(new Notification.BigTextStyle().bigText(style.mBigText));
			return this;
		}

		public Notification build() {
			return mBuilder.build();
		}
	}

	public static class BigTextStyle {
		private CharSequence mBigText;

		public BigTextStyle bigText(CharSequence text) {
			mBigText = text;
			return this;
		}
	}
}
