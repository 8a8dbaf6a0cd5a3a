/*
 * Factory functions that choose the binding property for the host. Activities inflate through the
 * binding class's static inflate(LayoutInflater), found by reflection. Fragments bind to their
 * existing view instead. viewBindingFragment uses a dialog-aware property for a DialogFragment and
 * the view-lifecycle one otherwise. The reified overload finds the static bind(View) by
 * reflection.
 */
package com.rallevex.screenmirroring.utils

import android.view.LayoutInflater
import android.view.View
import androidx.activity.ComponentActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

/**
 * The activity's binding, inflated from its layout on first read; the activity sets its root as
 * its content.
 */
inline fun <A : ComponentActivity, reified V : ViewBinding> A.viewBinding(): ViewBindingProperty<A, V> =
    ActivityViewBindingProperty { activity: A ->
        V::class.java.getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, activity.layoutInflater) as V
    }

/**
 * The binding of the fragment's view; a dialog fragment's binding follows the dialog.
 */
@Suppress("UNCHECKED_CAST")
fun <V : ViewBinding> Fragment.viewBindingFragment(vbFactory: (View) -> V): ViewBindingProperty<Fragment, V> =
    if (this is DialogFragment) {
        // The cast widens a property typed on DialogFragment to the Fragment type the caller
        // expects.
        DialogFragmentViewBindingProperty { fragment: DialogFragment -> vbFactory(fragment.requireView()) }
            as ViewBindingProperty<Fragment, V>
    } else {
        // requireView throws if the binding is first read while the fragment has no view.
        FragmentViewBindingProperty { fragment: Fragment -> vbFactory(fragment.requireView()) }
    }

inline fun <reified V : ViewBinding> Fragment.viewBindingFragment(): ViewBindingProperty<Fragment, V> =
    viewBindingFragment { view ->
        V::class.java.getMethod("bind", View::class.java).invoke(null, view) as V
    }
