/*
 * Shows attached images as a grid followed by one extra add tile, and reports add, tap and delete
 * through a single Callback. The adapter reads the caller's list directly and never changes it.
 * After onDeleteClick, or after adding an image, the owner must update that list and notify the
 * adapter. Paths starting with http go to RemoteImageLoader; other paths become a local URI or,
 * failing that, a placeholder.
 */
package com.renrolio.inoutstock.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.ImageRef;
import com.renrolio.inoutstock.utils.RemoteImageLoader;

import java.io.File;
import java.util.List;

/** 图片网格：末位为“+”用于追加 */
public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.VH> {

    public interface Callback {
        void onAddClick();
        void onDeleteClick(ImageRef img);
        void onImageClick(ImageRef img);
    }

    private final Context ctx;
    private final List<ImageRef> data;
    private final Callback cb;

    public ImageGridAdapter(Context ctx, List<ImageRef> data, Callback cb) {
        this.ctx = ctx;
        this.data = data;
        this.cb = cb;
    }

    @Override
    public int getItemCount() {
        // The extra slot is the add tile, so position data.size() is never a real image, and an
        // empty list still shows one tile.
        return data.size() + 1; // 末尾 +1
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_square, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        if (pos == data.size()) {
            // 清理旧 Tag，确保历史绑定不复用一张图
            h.iv.setTag(null);
            h.iv.setImageResource(R.drawable.ic_add_photo);
            // The delete button is hidden here and shown for images, because holders are reused
            // across both kinds of slot.
            h.btnDel.setVisibility(View.GONE);
            h.itemView.setOnClickListener(v -> { if (cb != null) cb.onAddClick(); });
        } else {
            ImageRef img = data.get(pos);
            h.btnDel.setVisibility(View.VISIBLE);

            // 远程图片交给加载器
            if (!TextUtils.isEmpty(img.getPath()) && img.getPath().startsWith("http")) {
                RemoteImageLoader.load(h.iv, img.getPath());
            } else {
                // 本地文件/相册 URI 直接展示，同样先清 Tag
                h.iv.setTag(null);
                Uri uri = toDisplayUri(img);
                if (uri != null) {
                    // ImageView.setImageURI ignores a URI equal to the one already set, so
                    // clearing it first forces the reused view to reload.
                    h.iv.setImageURI(null);   // 先清空
                    h.iv.setImageURI(uri);    // 再设新图
                } else {
                    h.iv.setImageResource(R.drawable.ic_image_placeholder);
                }
            }

            // The callbacks receive the ImageRef captured at bind time, not its position.
            h.itemView.setOnClickListener(v -> { if (cb != null) cb.onImageClick(img); });
            h.btnDel.setOnClickListener(v -> { if (cb != null) cb.onDeleteClick(img); });
        }
    }

    private Uri toDisplayUri(ImageRef img) {
        if (img == null) return null;
        String p = img.getPath();
        if (TextUtils.isEmpty(p)) return null;

        // 相对路径：位于应用外部文件目录下
        if (p.startsWith("/")) {
            // A leading slash marks a path relative to the app's external files directory. For
            // example, /photos/a.jpg resolves to that directory plus photos/a.jpg. A missing file
            // or an unavailable directory returns null, which shows the placeholder.
            File base = ctx.getExternalFilesDir(null);
            if (base == null) return null;
            File f = new File(base, p.substring(1));
            return f.exists() ? Uri.fromFile(f) : null;
        }
        // 已是 uri/http 等
        if (p.startsWith("content://") || p.startsWith("file://") || p.startsWith("http")) {
            return Uri.parse(p);
        }
        // 兜底，当做文件路径
        File f = new File(p);
        return f.exists() ? Uri.fromFile(f) : null;
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView iv;
        View btnDel;
        VH(@NonNull View v) {
            super(v);
            iv = v.findViewById(R.id.iv);
            btnDel = v.findViewById(R.id.btn_delete);
        }
    }
}
