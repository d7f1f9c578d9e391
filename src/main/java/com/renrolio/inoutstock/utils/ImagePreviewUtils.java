/*
 * Shows one stored image reference on screen. Content and web addresses are handed to another app
 * through a view intent. File URIs, paths under images/ and other absolute paths are resolved to a
 * local File, decoded at a size that fits the display, and shown in a full-screen black dialog
 * that closes on tap. Failures end in a toast instead of an exception.
 */
package com.renrolio.inoutstock.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.renrolio.inoutstock.data.model.ImageRef;
import com.xuexiang.xutil.tip.ToastUtils;

import java.io.File;

public class ImagePreviewUtils {

    /**
     * Paths are resolved against the app's external files directory, with one leading slash
     * removed so "/images/a.jpg" and "images/a.jpg" name the same file. When that directory is
     * unavailable, the raw path is used as is.
     */
    private static File fileFromRelPath(Context ctx, String relPath) {
        File base = ctx.getExternalFilesDir(null);
        if (base == null) return new File(relPath);
        String s = TextUtils.isEmpty(relPath) ? "" : relPath;
        if (s.startsWith("/")) s = s.substring(1);
        return new File(base, s);
    }

    public static void previewImage(Context ctx, ImageRef image) {
        if (image == null) return;

        String path = nz(image.getPath());
        try {
            // 1) content/远程URL：交给外部应用查看
            if (path.startsWith("content://") || path.startsWith("http://") || path.startsWith("https://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(path), "image/*");
                // Lets the receiving app read a content URI this app holds a grant for.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ctx.startActivity(intent);
                return;
            }

            // 2) 本地路径：统一尝试转 File
            File f;
            if (path.startsWith("file://")) {
                f = new File(Uri.parse(path).getPath());
            } else if (path.startsWith("/images/") || path.startsWith("images/")) {
                // 相对路径：基于应用外部文件目录
                f = fileFromRelPath(ctx, path);
            } else {
                // 其他按绝对路径处理
                f = new File(path);
            }

            if (f == null || !f.exists()) {
                ToastUtils.toast("图片文件不存在");
                return;
            }

            // 3) 全屏弹窗显示（黑底、FIT_CENTER）
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // This bounds-only pass fills outWidth and outHeight without allocating pixels. If the
            // file cannot be decoded, both are -1, the loop below does not run, and the full
            // decode returns null.
            BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
            int maxW = Math.max(1, ctx.getResources().getDisplayMetrics().widthPixels);
            int maxH = Math.max(1, ctx.getResources().getDisplayMetrics().heightPixels);
            opts.inSampleSize = 1;
            // The sample size doubles until both sides fit the screen: a 4000×3000 photo on a
            // 1080×2340 display stops at 4 and decodes 1000×750.
            while (opts.outWidth / opts.inSampleSize > maxW || opts.outHeight / opts.inSampleSize > maxH) {
                opts.inSampleSize *= 2;
            }
            opts.inJustDecodeBounds = false;
            Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
            if (bmp == null) {
                ToastUtils.toast("无法打开图片");
                return;
            }

            ImageView preview = new ImageView(ctx);
            preview.setBackgroundColor(Color.BLACK);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setImageBitmap(bmp);

            AlertDialog dialog = new AlertDialog.Builder(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                    .setView(preview)
                    .create();

            // 点击图片关闭
            preview.setOnClickListener(v -> dialog.dismiss());

            dialog.show();

        } catch (Exception e) {
            // Also covers a failed intent launch, for example when no app can view the URI.
            ToastUtils.toast("预览失败");
        }
    }

    private static String nz(String s) { return s == null ? "" : s; }

}
