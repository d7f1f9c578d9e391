/*
 * Shows image references as tappable square thumbnails, each a plain ImageView built in code, and
 * reports taps with the tapped ImageRef. The list passed in is read directly and never changed,
 * and getItemCount treats a null list as empty.
 */
package com.renrolio.inoutstock.ui.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.ImageRef;

import java.io.File;
import java.util.List;

public class ImageThumbAdapter extends RecyclerView.Adapter<ImageThumbAdapter.VH> {

    public interface OnImgClick { void onClick(ImageRef ref); }

    private final List<ImageRef> data;
    private final OnImgClick click;

    public ImageThumbAdapter(List<ImageRef> data, OnImgClick click) {
        this.data = data;
        this.click = click;
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        // 这里用 ImageView 代替自定义布局，省去额外 XML
        ImageView iv = new ImageView(parent.getContext());
        // 72 and 4 are dp values, scaled by screen density and truncated to pixels. At density 2.0
        // that gives a 144 pixel square with 8 pixel margins.
        int size = (int)(72 * parent.getResources().getDisplayMetrics().density);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(size, size);
        lp.setMargins((int)(4*parent.getResources().getDisplayMetrics().density),
                (int)(4*parent.getResources().getDisplayMetrics().density),
                (int)(4*parent.getResources().getDisplayMetrics().density),
                (int)(4*parent.getResources().getDisplayMetrics().density));
        iv.setLayoutParams(lp);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The selector foreground draws pressed feedback over the image.
        iv.setForeground(parent.getContext().getResources().getDrawable(android.R.drawable.list_selector_background, parent.getContext().getTheme()));
        return new VH(iv);
    }

    @Override public void onBindViewHolder(@NonNull VH h, int position) {
        ImageRef ref = data.get(position);
        ImageView iv = (ImageView) h.itemView;

        try {
            Uri u;
            // A reference with an id above 0 and a path starting with / is resolved under the
            // external files directory, so /img/1.jpg becomes that directory plus img/1.jpg. If
            // the directory is unavailable, the path is used as an absolute path. Everything else
            // is parsed as a URI string.
            if (ref.getId() > 0 && !TextUtils.isEmpty(ref.getPath()) && ref.getPath().startsWith("/")) {
                // 相对路径：拼到应用外部文件目录下
                File baseDir = iv.getContext().getExternalFilesDir(null);
                File f = baseDir == null ? new File(ref.getPath())
                        : new File(baseDir, ref.getPath().startsWith("/") ? ref.getPath().substring(1) : ref.getPath());
                u = Uri.fromFile(f);
            } else {
                u = Uri.parse(ref.getPath());
            }
            iv.setImageURI(u);
        } catch (Exception e) {
            // Any exception thrown while building or setting the URI, such as Uri.parse on a null
            // path, falls back to the placeholder.
            iv.setImageResource(R.drawable.ic_image_placeholder);
        }

        iv.setOnClickListener(v2 -> { if (click != null) click.onClick(ref); });
    }

    @Override public int getItemCount() { return data == null ? 0 : data.size(); }

    static class VH extends RecyclerView.ViewHolder {
        public VH(@NonNull View itemView) { super(itemView); }
    }
}
