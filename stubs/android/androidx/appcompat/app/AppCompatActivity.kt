// Stand-in for androidx.appcompat's AppCompatActivity (not served by Maven Central): the base of
// AppAuth's two activities, with no compatibility layer of its own.
package androidx.appcompat.app

open class AppCompatActivity : android.app.Activity()
