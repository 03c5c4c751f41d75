/* Stand-in for the Realtime Database's annotation (see FirebaseDatabase): keys without a field are skipped. */
package com.google.firebase.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Nothing reads this annotation here: keys without a field are skipped on every model class,
 * annotated or not.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface IgnoreExtraProperties {
}
