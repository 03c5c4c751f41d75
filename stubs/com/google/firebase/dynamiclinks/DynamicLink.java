/* Stand-in for Firebase Dynamic Links' link builder (see FirebaseDynamicLinks). */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainLooperTasks;

public class DynamicLink {
    public static class AndroidParameters {
        final String packageName;

        AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static class Builder {
            private final String packageName;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        /**
         * Nothing is shortened: the result carries the deep link as link and the package as apn,
         * the names getDynamicLink reads back.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            Uri.Builder shortLink = Uri.parse(domainUriPrefix).buildUpon()
                    .appendQueryParameter("link", link.toString());
            if (androidParameters != null) {
                shortLink.appendQueryParameter("apn", androidParameters.packageName);
            }
            return MainLooperTasks.succeed(new ShortDynamicLink(shortLink.build()));
        }
    }
}
