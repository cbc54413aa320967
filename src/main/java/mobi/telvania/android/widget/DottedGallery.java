package mobi.telvania.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solmenex.R;

/**
 * <p/>
 * A DottedGallery is a gallery when every item have a dotted representation in a bottom RadioGroup.
 */
public class DottedGallery extends FrameLayout implements Adaptable {

    /**
     * The gallery view.
     */
    android.widget.Gallery gallery;

    /**
     * The radio group view.
     */
    RadioGroup radioGroup;

    /**
     * The layout parameters the RadioButton use.
     */
    LinearLayout.LayoutParams layoutParams;


    /**
     * Constructs a DottedGallery.
     *
     * @param context The context
     * @param attrs   The attributes
     */
    public DottedGallery(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The inflated layout must contain a Gallery with id gallery_dotted and a RadioGroup with
        // id radioGroup_dotted.
        LayoutInflater.from(context).inflate(R.layout.dotted_gallery, this, true);

        gallery = findViewById(R.id.gallery_dotted);
        radioGroup = findViewById(R.id.radioGroup_dotted);

        // Each dot is 8 by 8 pixels, and the margins space the dots apart.
        layoutParams = new LinearLayout.LayoutParams(8, 8);
        layoutParams.setMargins(5, 10, 5, 12);

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            /**
             * {@inheritDoc}
             */
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
            }

            /**
             * {@inheritDoc}
             */
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    public BaseAdapter getAdapter() {
        // Cast fails if the gallery holds an adapter that is not a BaseAdapter.
        return (BaseAdapter) gallery.getAdapter();
    }

    /**
     * {@inheritDoc}
     */
    public void setAdapter(BaseAdapter adapter) {
        gallery.setAdapter(adapter);

        // One dot per item of this adapter; the old adapter's dots go.
        radioGroup.removeAllViews();
        int i = adapter.getCount();
        while (--i > -1) {
            RadioButton radioButton = new RadioButton(getContext());
            // A drawable with no bitmap hides the radio circle, leaving only the dotted background
            // as the indicator.
            radioButton.setButtonDrawable(new BitmapDrawable((Bitmap) null));
            radioButton.setBackgroundResource(R.drawable.dotted);
            // Dots only show the selection; they cannot be tapped to change it.
            radioButton.setClickable(false);
            radioGroup.addView(radioButton);

            // Layout params are set after addView, replacing the defaults the group gave the
            // button.
            radioButton.setLayoutParams(layoutParams);
        }
    }
}
