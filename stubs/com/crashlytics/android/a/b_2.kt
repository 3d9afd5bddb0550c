// Stand-in for the crash-report service's answers kit (not served here): an empty kit.
package com.crashlytics.android.a

class b_2
