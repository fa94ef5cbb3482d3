/*
 * Feeds a list view with one row per certificate in a PdfMain list, showing its type and date.
 * Each row's button opens WebviewPdf, passing that certificate's PDF value as the "pdf" extra.
 * Recycled rows keep a ViewHolder as their tag.
 */
package com.talnovia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnovia.R;
import com.talnovia.activity.WebviewPdf;
import com.talnovia.model.PdfMain;

import java.util.ArrayList;

public class TestCertificate extends BaseAdapter {

  private Activity mContext;
  /**
   * Holds the caller's list by reference, so the count and rows reflect that list's current
   * contents.
   */
  private ArrayList<PdfMain> certificateList;
  int WIDTH;
  int HEIGHT;

  public TestCertificate( Activity context,
      ArrayList<PdfMain> certificates) {

    this.mContext = context;
    certificateList = certificates;
  }

  @Override
  public int getCount() {
    return certificateList.size();
  }

  @Override
  public Object getItem(int position) {
    // Returns the position itself, not the PdfMain at it.
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    ViewHolder holder;

    // Inflates a new row only when the list view offers no recycled one, and tags it with its
    // holder for later reuse.
    if (convertView == null) {
      holder = new ViewHolder();

      LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.row_my_properties, null);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    // These lookups run on every call, recycled rows included.
    holder.imgPropertyImage = (ImageView) convertView.findViewById(R.id.imgPropertyImage);
    holder.tvPropertyTitle = (TextView) convertView.findViewById(R.id.tvPropertyTitle);
    holder.tvPropertyType = (TextView) convertView.findViewById(R.id.tvPropertyType);
     holder.viewPdf = (Button) convertView.findViewById(R.id.view);

    holder.tvPropertyTitle.setText(certificateList.get(position).getsCertificateType());
    holder.tvPropertyType.setText(certificateList.get(position).getDate());

    // Open the certificate PDF of this row in the PDF viewer
    holder.viewPdf.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        // Each bind sets a new listener, so a click reads the entry at the row's latest position.
        Intent intent= new Intent(mContext, WebviewPdf.class);
        intent.putExtra("pdf",certificateList.get(position).getsCertificatePdf());
        mContext.startActivity(intent);
      }
    });
    return convertView;
  }

  public static class ViewHolder {

    public ImageView imgPropertyImage;
    public TextView tvPropertyTitle;
    public TextView tvPropertyType;
    public Button viewPdf;
  }

}
