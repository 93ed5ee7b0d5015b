/*
 * Bottom sheet that inflates a layout chosen by the caller and, when given text, shows that text
 * as a 200 by 200 QR code image. init must be called first with the layout resource and the text;
 * onCreateView inflates the layout and _init builds the image and wires the back button to
 * dismiss.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.zxing.WriterException;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

public class QrCodeDialog extends BottomSheetDialogFragment {
    private static final String TAG = "QrCodeDialog";

    /**
     * Layout resource id; the layout must contain back_button, layout_qr and qr_image.
     */
    private int layout;
    private String show_qr;

    private ViewHolder viewHolder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View itemView = inflater.inflate(layout, container, false);
        viewHolder = new ViewHolder(itemView);
        itemView.setTag(viewHolder);
        _init();
        return itemView;
    }

    private void _init() {
        CustomColor
                .changeBackgroundColorCustomCircle(getContext(), viewHolder.backButton, 10);

        // With no text, the QR area is hidden entirely.
        if (show_qr != null){
            viewHolder.qrLayout.setVisibility(View.VISIBLE);
            try {
                Bitmap myBitmap = FunctionsGlobal.textToImage(show_qr, 200, 200);
                viewHolder.qrImage.setImageBitmap(myBitmap);

            } catch (WriterException e) {
                // When the text cannot be encoded, the QR area is hidden rather than left empty.
                e.printStackTrace();
                viewHolder.qrLayout.setVisibility(View.GONE);
            }

        } else {
            viewHolder.qrLayout.setVisibility(View.GONE);
        }

        viewHolder.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Call before showing; otherwise onCreateView inflates a layout id of 0.
     */
    public void init(int layout, String show_qr) {
        this.layout = layout;
        this.show_qr = show_qr;
    }

    public static class ViewHolder {
        public final Button backButton;
        public final RelativeLayout qrLayout;
        public final ImageView qrImage;

        public ViewHolder(View view) {
            backButton = view.findViewById(R.id.back_button);
            qrLayout = view.findViewById(R.id.layout_qr);
            qrImage = view.findViewById(R.id.qr_image);
        }
    }
}
