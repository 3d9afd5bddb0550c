// Stand-in for the crash-report service's answers kit (not served here): an empty kit.
package com.crashlytics.android.answers

class Answers
