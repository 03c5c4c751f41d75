// Stand-in: the crash callback type that zzn (a first-commit file) passes on; the Google internal
// library that holds it is not served.
package com.google.android.gms.internal.crash;

import android.os.IInterface;

public interface zzk extends IInterface {
}
