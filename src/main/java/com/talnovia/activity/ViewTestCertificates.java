/*
 * Loads the certificate PDFs for the serial passed in the "serial" extra and lists them. The list
 * is fetched by POSTing sSerial to Constant.baseUrl plus "/pdfList.php" and parsing the JSON reply
 * into PdfMain objects, which the TestCertificate adapter shows. Tapping a row opens that entry's
 * PDF URL with ACTION_VIEW. ViewTestCerti does the request and parsing in doInBackground, and the
 * results go into the fields status, msg and arrayList_pdfmain for onPostExecute to read on the UI
 * thread. A load starts only when isOnline reports a connection.
 */
package com.talnovia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.talnovia.R;
import com.talnovia.common.BaseActivity;
import com.talnovia.common.Constant;
import com.talnovia.common.HTTPUtils;
import com.talnovia.model.PdfMain;
import com.talnovia.widget.TestCertificate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ViewTestCertificates extends BaseActivity
{
	private ListView viewCertificates;
	private Button buttonBack,submitEmail;
	private String Searchresult;
	private Intent intent;
	private String msg,serail;
	private ArrayList<String> pdfArraylist;
	private ArrayList<PdfMain> arrayList_pdfmain;
	/**
	 * Stays 0 unless a reply carries "status", and onPostExecute treats any value other than 1 as
	 * failure.
	 */
	private int status;
	private TestCertificate testCerty;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		   
		  	requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.viewtestcertificate);		
			
			
			init();
	}

	private void init() 
	{
			viewCertificates=(ListView)findViewById(R.id.listviewCertificates);
			buttonBack=(Button)findViewById(R.id.buttonBack);
			
			pdfArraylist =new ArrayList<String>();
			arrayList_pdfmain =new ArrayList<PdfMain>();
			intent=getIntent();
			
			if(intent!=null)
			{
				// serail stays null when the starting intent has no "serial" extra.
				serail=intent.getStringExtra("serial");
			}
			
			buttonBack.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					finish();
					}
			});
			
			viewCertificates.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) 
				{
					// position indexes arrayList_pdfmain directly, which matches the rows because
					// that same list is handed to the adapter.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(arrayList_pdfmain.get(position).getsCertificatePdf()));
					startActivity(browserIntent);
				}
			});
			
			if(isOnline()==true)
			{
				new ViewTestCerti().execute();
			}
			else 
			{
				showMessage(ViewTestCertificates.this, "TalnoVia", "Please check the network connectivity!!");
			}
	}

	//function to view test certificate
	private void ViewTestCertificate() 
	{
		List<NameValuePair>nameValuePairs=new ArrayList<NameValuePair>();
		
		try 
		{
			nameValuePairs.add(new BasicNameValuePair("sSerial", serail));
			Searchresult=HTTPUtils.doHTTPPostRequest(Constant.baseUrl+"/pdfList.php", nameValuePairs);
			Log.i("****","+++"+Searchresult);
			// Network and JSON failures both land in the catch below, leaving status as it was and
			// the list possibly partly filled.
			JSONObject jsonObject=new JSONObject(Searchresult);
			
			if(jsonObject.has("status"))
			{
				status=jsonObject.getInt("status");
			}
				
				// Status 1 means success with an optional "PDF" array; any other status takes its
				// text from "msg".
				if(status==1)
				{
					
					if(jsonObject.has("PDF"))
					{
						JSONArray jsonArray=jsonObject.getJSONArray("PDF");
						for(int i=0;i<jsonArray.length();i++)
						{
							PdfMain pdfMain = new PdfMain();
							JSONObject object=jsonArray.getJSONObject(i);
							
							// A missing key leaves that PdfMain field unset, but every array
							// element is still added. For example, an element holding only
							// sCertificatePdf becomes a row with just a URL.
							if(object.has("sCertificatePdf"))
							{
								pdfMain.setsCertificatePdf(object.getString("sCertificatePdf"));
							}
							if(object.has("sCertificateType"))
							{
								pdfMain.setsCertificateType(object.getString("sCertificateType"));
							}
							
							if(object.has("AddedDate"))
							{
								pdfMain.setDate(object.getString("AddedDate"));

							
							}
								
							arrayList_pdfmain.add(pdfMain);
						}
					}
				}
			
				else
					{
						if(jsonObject.has("msg"))
						{
							msg=jsonObject.getString("msg");
						}
					}
		} 
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	//asynctask to load pdf certificates
	class ViewTestCerti extends AsyncTask<String, String, String>
	{
		ProgressDialog dialog;
		
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the background work and empties the list, so a repeated
			// load does not duplicate rows.
			arrayList_pdfmain.clear();
			
			dialog=new ProgressDialog(ViewTestCertificates.this);
			
			dialog.setMessage("Loading");
			
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			// Not cancelable, so the user cannot dismiss it while the request runs.
			dialog.setCancelable(false);
			
			dialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params)
		{
			ViewTestCertificate();
			// The outcome travels through the activity's fields, not this return value.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			if(dialog.isShowing())
			{
				dialog.dismiss();
			}
			// Status 1 with an empty or absent PDF array gives an empty list; otherwise the
			// server's message is shown as a toast.
			if(status==1)
			{
				testCerty=new TestCertificate(ViewTestCertificates.this, arrayList_pdfmain);
				viewCertificates.setAdapter(testCerty);
			}
			else 
			{
				   Toast.makeText(ViewTestCertificates.this, msg, Toast.LENGTH_SHORT).show();
			}
			
		}
		
	}
}
