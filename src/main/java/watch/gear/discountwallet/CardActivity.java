/*
 * Shows one of eight bundled card images, lets the user type text to stamp onto it, and returns
 * the result as a PNG file path. The left and right buttons cycle through the assets card1.png to
 * card8.png. Typed text is drawn on a mutable copy of the current asset when Enter is pressed and
 * on every swipe. OK writes the displayed bitmap to the cache directory and finishes with
 * RESULT_OK, passing the path under the extra "card_file".
 */
package watch.gear.discountwallet;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CardActivity extends AppCompatActivity {

    /**
     * Index of the asset on screen, kept in 1..IMCOUNT; it is 0 only until onCreate's first
     * swipeImage(1) moves it to 1.
     */
    private int curImage = 0;
    private final static int IMCOUNT = 8;
    EditText card_text;
    /**
     * Decoded asset without text; it is kept so each redraw starts from a clean image.
     */
    Bitmap cur_bitmap = null;
    /**
     * The bitmap on screen, and the one onOKClick saves.
     */
    Bitmap res_bitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        card_text = findViewById(R.id.card_text);
        card_text.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter triggers a redraw, so one press draws once instead of
                // again on key-up; returning true marks the key as handled.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    res_bitmap = drawTextToBitmap(cur_bitmap, card_text.getText().toString());
                    ((ImageView) findViewById(R.id.card)).setImageBitmap(res_bitmap);
                    return true;
                }
                return false;
            }});
        TextView tv = findViewById(R.id.caption1);
        tv.setTextColor(Color.WHITE);
        tv.setShadowLayer(15, 0,0,Color.rgb(173,70,00));
        swipeImage(1);
        findViewById(R.id.imageButton1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeImage(-1);
            }
        });
        findViewById(R.id.imageButton2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeImage(1);
            }
        });
    }

    public Bitmap drawTextToBitmap(Bitmap bitmap, String text) {
        try {
            android.graphics.Bitmap.Config bitmapConfig =
                    bitmap.getConfig();
            // set default bitmap config if none
            if (bitmapConfig == null) {
                bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
            }
            // resource bitmaps are imutable,
            // so we need to convert it to mutable one

            float scale = 3.0f;
            // Text size is 12 times the scale, giving 36 pixels.
            float textSize = 12.0f * scale;

            // The copy is drawn on, so cur_bitmap stays free of text and can be redrawn with new
            // text.
            Bitmap bitmap2 = bitmap.copy(bitmapConfig, true);
            Canvas canvas = new Canvas(bitmap2);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(textSize);
            paint.setShadowLayer(3f, 0, 1, Color.BLACK);

// measure text width
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            int x = (bitmap2.getWidth() - bounds.width()) / 2;
            // drawText places the baseline at y, so textSize is added below the top of a box
            // centred by measured height. Example: for a 300x200 bitmap and text bounds 100x26, x
            // = 100 and y = 87 + 36 = 123.
            int y = (bitmap2.getHeight() - bounds.height()) / 2 + (int)textSize;
            canvas.drawText(text, x, y, paint);
            return bitmap2;
        } catch (Exception e) {
            // Any failure, including a null bitmap, yields null, which is then shown and later
            // blocks saving in onOKClick.
            return null;
        }

    }

    private void swipeImage(int dir) {
        if (dir > 0) {
            // Wraps around at both ends. From 8 going forward, 9 exceeds IMCOUNT, so the index
            // becomes 1. From 1 going back, it becomes 8.
            if (curImage + 1 <= IMCOUNT)
                curImage++;
            else
                curImage = 1;
        }
        else {
            if (curImage - 1 >= 1)
                curImage--;
            else
                curImage = IMCOUNT;
        }

        AssetManager assetManager = getAssets();
        InputStream istr = null;
        try {
            istr = assetManager.open("card" + curImage + ".png");
        } catch (IOException e) {
            // A failed open is only logged, and decoding goes ahead with istr still null.
            e.printStackTrace();
        }
        cur_bitmap = BitmapFactory.decodeStream(istr);
        if (istr != null) {
            try {
                istr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // With empty text, the plain asset is shown and res_bitmap points to the same object as
        // cur_bitmap.
        if (!card_text.getText().toString().isEmpty()) {
            res_bitmap = drawTextToBitmap(cur_bitmap, card_text.getText().toString());
        }
        else
            res_bitmap = cur_bitmap;
        ((ImageView) findViewById(R.id.card)).setImageBitmap(res_bitmap);
    }

    public void onOKClick(View view) {
        // Does nothing while no bitmap is displayed.
        if (res_bitmap != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            res_bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            // If the write below fails, nothing is returned and the screen stays open.
            String fileLogo = getCacheDir().getPath() + "/temp_card.png";
            File fl = new File(fileLogo);
            try {
                FileOutputStream fo = new FileOutputStream(fl);
                fo.write(bytes.toByteArray());
                fo.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            Intent returnIntent = new Intent();
            returnIntent.putExtra("card_file", fileLogo);
            setResult(RESULT_OK,returnIntent);
            finish();
        }
    }

    public void onCancelClick(View view) {
        finish();
    }
}
