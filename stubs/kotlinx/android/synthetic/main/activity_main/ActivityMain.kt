// Stands in for what the Kotlin Android Extensions plugin generated from res/layout/activity_main.xml:
// one property for each view id that MainActivity uses, each a findViewById.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.v7.widget.CardView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.rennero.printer.rugtek.gofrugalrugtekprinter.R

/**
 * Each access here calls findViewById again, while the plugin's generated properties cache each
 * view per Activity.
 */
val Activity.rp80_selector: LinearLayout get() = findViewById(R.id.rp80_selector)
val Activity.rp_status: TextView get() = findViewById(R.id.rp_status)
val Activity.dropdown_icon_rp: ImageView get() = findViewById(R.id.dropdown_icon_rp)
val Activity.rp80_container: CardView get() = findViewById(R.id.rp80_container)
val Activity.usb_id: TextView get() = findViewById(R.id.usb_id)
val Activity.usb_name: TextView get() = findViewById(R.id.usb_name)
val Activity.sample_print: Button get() = findViewById(R.id.sample_print)
val Activity.tcr070_selector: LinearLayout get() = findViewById(R.id.tcr070_selector)
val Activity.tcr_status: TextView get() = findViewById(R.id.tcr_status)
val Activity.dropdown_icon_tcr: ImageView get() = findViewById(R.id.dropdown_icon_tcr)
val Activity.tcr070_container: CardView get() = findViewById(R.id.tcr070_container)
val Activity.connect_tcr070: Button get() = findViewById(R.id.connect_tcr070)
val Activity.tcr_sample_print: Button get() = findViewById(R.id.tcr_sample_print)
