/*
 * Lists the default section page templates as rows, each showing a name, a description and one or
 * two previews, and opens a full text description of a template when a row is tapped. Rows come
 * from SectionTemplates.defaults, while a second list sized to the host's content view decides
 * which of them are marked as unsupported on this device. A tap adds a TemplatePreviewFragment
 * over the activity content and passes the template by name, so the fragment can look it up again.
 */
package app.account

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.SectionTemplates
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import app.res.BackgroundResources
import app.res.DimenRes

internal class SectionTemplateAdapter(
        val activity: FlipboardActivity)
    : BaseAdapter(), AdapterView.OnItemClickListener {

    /**
     * Every row comes from this list, whether or not it is supported here, and positions index
     * straight into it.
     */
    private val templates = SectionTemplates.defaults

    private val itemMargin = activity.resources.getDimensionPixelSize(DimenRes.templatePreviewSpacing)
    /**
     * Content size in pixels divided by density gives dp, so 1080 px at density 2.625 gives 411
     * after truncation. The list is computed once, on first use in getView, and kept even if the
     * content view later resizes.
     */
    private val lazyTemplates by lazy {
        SectionTemplates.templatesFor(
                (activity.findContentView().width / activity.resources.displayMetrics.density).toInt(),
                (activity.findContentView().height / activity.resources.displayMetrics.density).toInt())
    }

    override fun getCount() = templates.size

    override fun getItem(position: Int) = templates[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val template = getItem(position)
        val container = LinearLayout(activity)
        container.orientation = LinearLayout.VERTICAL
        val padding = container.resources.getDimensionPixelSize(DimenRes.templateItemPadding)
        container.setPadding(padding, padding, padding, padding)

        val name = FLStaticTextView(activity)
        name.text = "Name: " + template.name
        container.addView(name)
        val description = FLStaticTextView(activity)
        description.text = "Description: " + template.description
        container.addView(description)
        // Templates absent from the size-filtered list still appear, with a note added.
        when {
            !lazyTemplates.contains(template) -> {
                val notSupported = FLStaticTextView(activity)
                notSupported.text = "Unavailable for pagination on this device"
                container.addView(notSupported)
            }
        }
        val row = LinearLayout(activity)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        // Zero width plus weights shares out the row: with both previews, weights 10 and 15 split
        // it 40% to 60% after the margin, and a lone preview takes all of it.
        val activePreviewParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 10f)
        row.addView(
                SectionTemplatePreview(activity, template, true, lazyTemplates.contains(template)),
                activePreviewParams)
        // Optionally show a second preview next to the first one
        if (FlipboardManager.instance.showAlternatePreview) {
            val newPreviewParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 15f)
            newPreviewParams.leftMargin = itemMargin
            row.addView(
                    SectionTemplatePreview(activity, template, false, lazyTemplates.contains(template)),
                    newPreviewParams)
        }
        container.addView(row)
        return container
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val template = getItem(position)
        val fragment = TemplatePreviewFragment()
        // The template goes by name in the arguments, which the system keeps when it recreates the
        // fragment.
        fragment.arguments = Bundle().apply { putString(ARG_TEMPLATE, template.name) }
        // The transaction goes on the back stack, so Back removes the preview and returns to the
        // list.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit()
    }

    class TemplatePreviewFragment : BaseFragment() {
        /**
         * The template is looked up again on every access; the first default with a matching name
         * wins, and a missing name or argument bundle throws.
         */
        val template: SectionPageTemplate get() = SectionTemplates.defaults.first { it.name == requireArguments().getString(ARG_TEMPLATE) }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): FLStaticTextView? {
            return FLStaticTextView(inflater.context).apply {
                setBackgroundResource(BackgroundResources.templatePreview)
                text = template.describeTemplate()
            }
        }
    }

    companion object {
        private const val ARG_TEMPLATE = "template"
    }
}
