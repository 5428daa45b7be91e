package com.evlalor.cashew.forms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.JsonMapHelper;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.location.LocationHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment used to show a form introduction.
 */
public class FormIntroFragment extends Fragment {
	/* Properties */
	/**
	 * @return whether or not this form has a description or a map (if it has geolocated details)
	 */
	public boolean hasIntroContent() {
		if(this.description != null) return true;
		else if(geolocated && showMap) return true;
		else return false;
	}
	
	
	public void setModifiedDate(Date date) {
		instanceModifiedDate = date;
		// Completion date falls back to the modified date only when it has not been set yet; an
		// existing completion date is kept.
		if(completionDate == null) completionDate = instanceModifiedDate;
	}
	
	
	/* Methods */
	public void loadFromMap(Map<String, Object> values) throws JSONException {
		this.formId = JsonMapHelper.getString("app_id", values, null);
		this.instanceId = JsonMapHelper.getInt("id", values);
		this.uuid = (String)values.get("uuid");
		this.userName = (String)values.get("user_name");
		this.userId = JsonMapHelper.getIntOrDefault("user_id", values, -1);
		
		//	Location
		boolean hasLocation = true;
		// Both "lat" and "lng" must be present; if either is missing, the instance has no
		// location.
		hasLocation &= !JsonMapHelper.isMissingKey("lat", values);
		hasLocation &= !JsonMapHelper.isMissingKey("lng", values);
		
		if(hasLocation == true) {
			this.latitude = JsonMapHelper.getDouble("lat", values);
			this.longitude = JsonMapHelper.getDouble("lng", values);
			this.hasLocation = true;
		} else {
			this.hasLocation = false;
		}
		
		//	Dates
		this.serverModifiedDate = AppUtils.parseUtcIso((String)values.get("server_modified_date"));
		this.instanceModifiedDate = AppUtils.parseUtcIso((String)values.get("modified_date"));
		this.completionDate = AppUtils.parseUtcIso((String)values.get("completion_date"));
	}
	
	
	public void clearValues() {
		this.instanceId = -1;
		this.uuid = null;
		this.userName = null;
		this.userId = -1;
		this.hasLocation = false;
		this.serverModifiedDate = null;
		this.instanceModifiedDate = null;
		this.completionDate = null;
		updateInstanceDetails();
	}
	
	
	public Map<String, Object> toMap() throws JSONException {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		
		if(this.formId == null) {
			this.formId = AppGlobals.appConfig.getAppKey();
		}
		
		result.put("app_id", this.formId);
		
		// -1 means the instance has not been assigned an ID yet, so it is written as a null "id".
		if(this.instanceId == -1) {
			result.put("id", null);
		} else {
			result.put("id", this.instanceId);
		}
		
		result.put("uuid", this.uuid);
		
		//	User info
		if(this.userId != -1) {
			result.put("user_id", String.valueOf(this.userId));
			if(this.userName != null) {
				result.put("user_name", this.userName);
			}
		}
		
		// "form_id" carries the section "id" read in loadFromArguments, not formId, which goes
		// under "app_id".
		result.put("form_id", String.valueOf(this.sectionIndex));
		
		result.put("server_modified_date", (this.serverModifiedDate == null) ? null : AppUtils.formatUtcIso(this.serverModifiedDate));
		result.put("modified_date", (this.instanceModifiedDate == null) ? null : AppUtils.formatUtcIso(this.instanceModifiedDate));
		result.put("completion_date", (this.completionDate == null) ? null : AppUtils.formatUtcIso(this.completionDate));
		
		//	A new geolocated instance takes the device's last known location
		if(this.hasLocation == false && this.geolocated && this.mode == FormManager.FormMode.INSERT && this.locationProvider != null) {
			Location last = this.locationProvider.getLastLocation();
			if(last != null) {
				this.latitude = last.getLatitude();
				this.longitude = last.getLongitude();
				this.hasLocation = true;
			}
		}
		
		//	Only add location if set
		if(this.hasLocation == true) {
			result.put("lat", String.valueOf(this.latitude));
			result.put("lng", String.valueOf(this.longitude));
		}
		
		return result;
	}
	
	
	/**
	 * Updates values shown by fragment to match the values from the form instance details.
	 */
	public void updateInstanceDetails() {
		// Calls made before onCreateView are deferred; onCreateView replays them through the
		// pendingUpdate flag.
		if(viewCreated == false) {
			pendingUpdate = true;
			return;
		}
		
		DateFormat formatter = DateFormat.getDateTimeInstance();
		
		pendingUpdate = false;
		
		if(this.instanceModifiedDate != null) this.modifiedDateView.setText(formatter.format(this.instanceModifiedDate));
		else this.modifiedDateView.setText("");
		if(this.completionDate != null) this.completionDateView.setText(formatter.format(this.completionDate));
		else this.completionDateView.setText("");
		
		this.ownerView.setText(this.userName);
		
		if(geolocated && showMap) {
			if(this.hasLocation == true) {
				//	Create a LatLng object to save the latitude and longitude
				locationView.setVisibility(View.VISIBLE);
				LatLng location = new LatLng(this.latitude, this.longitude);
				
				//	Create a marker for the current form entry location
				MarkerOptions option = new MarkerOptions();
		        option.draggable(false);
		        option.position(location);
		        googleMap.clear();
		        googleMap.addMarker(option);
		        
		        //	Move the map camera to match the new location
		        CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(location, 14.0f);
		        // The first camera update uses the other camera call, and later ones use
		        // googleMap.moveCamera; onPause resets cameraFirst to false.
		        if(cameraFirst) {
		        	googleMap.animateCamera(camera);
		        	cameraFirst = false;
		    	} else {
		        	googleMap.moveCamera(camera);
		        }
			} else {
				// In INSERT mode the location block stays visible even without a stored location,
				// so the map can show the user's position.
				if(this.mode != FormManager.FormMode.INSERT) {
					locationView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	
	public void setMode(FormManager.FormMode mode) {
		this.mode = mode;
		
		//	Update UI depending on current mode
		if(this.viewCreated == true) {
			switch(mode) {
			case INSERT:
			case FILTER:
				if(detailsLayout != null) detailsLayout.setVisibility(View.GONE);
				break;
			default:
				if(detailsLayout != null) detailsLayout.setVisibility(View.VISIBLE);
				break;
			}
			
			if(this.startButton != null) {
				//	Hide or show the start button depending on current mode
				this.startButton.setVisibility((mode == FormManager.FormMode.INSERT) ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	
	private void applyTextStyles() {
		try {
			//	Form intro title
			CellStyles.applyDetailsStyle(this.titleView, this.designKey, true, true);
			
			View view = introView.findViewById(R.id.form_instance_owner_title);
			CellStyles.applyTitleStyle((TextView)view, this.designKey, true, true);
			
			view = introView.findViewById(R.id.form_instance_completion_date_title);
			CellStyles.applyTitleStyle((TextView)view, this.designKey, true, true);
			
			view = introView.findViewById(R.id.form_instance_modified_date_title);
			CellStyles.applyTitleStyle((TextView)view, this.designKey, true, true);
			
			CellStyles.applyDetailsStyle(this.descriptionView, this.designKey, true, true);
			CellStyles.applyDetailsStyle(this.ownerView, this.designKey, true, true);
			CellStyles.applyDetailsStyle(this.completionDateView, this.designKey, true, true);
			CellStyles.applyDetailsStyle(this.modifiedDateView, this.designKey, true, true);
			
			//	Button to start form is handled in particular here (style + size)
			CellStyles.applyTitleStyle(this.startButton, this.designKey, true, true);
			
			//	Make form title and button bigger
			this.titleView.setTextSize(UiUtils.pxToDp((int)this.titleView.getTextSize()) + 7);
			this.startButton.setTextSize(UiUtils.pxToDp((int)this.startButton.getTextSize()) + 5);
		} catch (JSONException e) {
			e.printStackTrace();
			com.crash.reporting.ErrorReporter.logException(e);
		}
	}
	
	
	public void startLocationUpdates() {
		if(this.geolocated == true && this.locationProvider != null) {
			this.locationProvider.startUpdates();
		}
	}
	
	
	public void stopLocationUpdates() {
		if(this.locationProvider != null) {
			this.locationProvider.stopUpdates();
		}
	}
	
	
	/**
	 * Loads the intro content from the fragment arguments (JSON data string).
	 * @param context activity used for the location provider and the Google Play services check
	 */
	@SuppressLint("DefaultLocale")
	public void loadFromArguments(Activity context) {
    	//	Parse JSON content
    	try {
    		//	Get the section key value
    		this.designKey = this.getArguments().getString("designKey");
    		
    		//	Get the view content from the argument data string
    		String jsonString = this.getArguments().getString("json");
    		JSONObject json;
		
    		json = new JSONObject(jsonString);
    		sectionIndex = json.getInt("id");
    		
    		//	Name
    		this.title = json.getString("name");
    		
    		//	Text (optional), blank text counts as no text
    		String paramField = json.isNull("text_intro") ? null : json.getString("text_intro");
    		// A text made only of whitespace is stored as null, which hides the description and
    		// its divider.
    		if(paramField != null && paramField.trim().equals("")) paramField = null;
    		description = paramField;
    		if(description != null && description.trim().equals("")) description = null;
    		
    		//	Modified date (mandatory)
    		paramField = json.getString("modified_date");
			// This fills modifiedDate, the page data, which is separate from instanceModifiedDate, the
			// instance date.
			modifiedDate = AppUtils.parseUtcIso(paramField);
			
			//	Instance values
			this.uuid = UUID.randomUUID().toString().toUpperCase();
			
			//	Geolocation
			int googleServiceAvailable = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			this.geolocated = json.optBoolean("geolocated", false);
			
			//	Create location provider if needed
			if(this.geolocated == true) {
				locationProvider = new LocationHelper(context);
			}
			
			//	Only show the map if the google play services library is available
			this.showMap = (googleServiceAvailable == ConnectionResult.SUCCESS && json.optBoolean("show_map", true));
			
			this.argumentsLoaded = true;
		} catch (JSONException e) {
			e.printStackTrace();
			com.crash.reporting.ErrorReporter.logException(e);
		}
    }
	
	
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Arguments may already have been loaded by a direct call, and the flag keeps them from
        // being parsed twice.
        if(this.argumentsLoaded == false) this.loadFromArguments(getActivity());        
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		introView = inflater.inflate(R.layout.form_intro, container, false);
		
		//	Get views 
		titleView = (TextView)introView.findViewById(R.id.form_title);
		descriptionView = (TextView)introView.findViewById(R.id.form_desc);
		
		//	Instance details views
		modifiedDateView = (TextView)introView.findViewById(R.id.form_instance_modified_date);
		completionDateView = (TextView)introView.findViewById(R.id.form_instance_completion_date);
		ownerView = (TextView)introView.findViewById(R.id.form_instance_owner);
		locationView = (LinearLayout)introView.findViewById(R.id.form_instance_location);
		
		detailsLayout = (RelativeLayout)introView.findViewById(R.id.form_intro_instance_details);
		startButton = (TextView)introView.findViewById(R.id.form_intro_start);
		
		titleView.setText(this.title);
		if(description == null) {
			introView.findViewById(R.id.divider_desc).setVisibility(View.GONE); // hide separator
			descriptionView.setVisibility(View.GONE);
		} else {
			descriptionView.setText(description);
		}
		
		startButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((FormActivity)getActivity()).showSubFormPage();
			}
		});
		
		//	Add a map if a Google Play Service library is found,
		//	and the form has geolocated sections
		if(this.geolocated == true && this.showMap == true) {
			try {
				mapView = (MapView)introView.findViewById(R.id.mapview);
				// The MapView must receive onCreate before getMap and before the onResume, onPause
				// and onDestroy forwarding below.
				mapView.onCreate(savedInstanceState);
				
				// Get the GoogleMap object from the MapView reference
				MapsInitializer.initialize(this.getActivity().getApplicationContext());
				googleMap = mapView.getMap();
		
				//	Configure map type and settings
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				googleMap.setIndoorEnabled(true);
				googleMap.getUiSettings().setMyLocationButtonEnabled(true);
				
		        //	Attach the location provider to the map
		        googleMap.setLocationSource(this.locationProvider);
			} catch(OutOfMemoryError oome) {
				//	Hide map if not enough memory is available
				this.locationView.setVisibility(View.GONE);
			}
		} else {
			this.locationView.setVisibility(View.GONE);
		}
		
		scrollView = (FormIntroScrollView)introView.findViewById(R.id.formIntroScrollView);
		scrollView.setMapView(mapView);
		// Restores the scroll offset that onPause saved, because the view is rebuilt each time.
		scrollView.scrollTo(0, scrollPosition);
		
		viewCreated = true;
		
		//	Update UI if requested before view creation
		if(pendingUpdate == true) {
			updateInstanceDetails();
		}
		// Reapplies the mode that setMode stored before the view existed, since setMode changes
		// the UI only after view creation.
		setMode(mode);
		this.applyTextStyles();
		
		return introView;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		//	If the fragment is both geolocated and showing a map, resume the map view
		if(this.geolocated == true && this.showMap == true) {
			this.mapView.onResume();
			
			//	Reset location only if a new form instance is being created
			if(this.mode == FormManager.FormMode.INSERT) {
				//	Move the map to the user current location once it is known
		        this.googleMap.setMyLocationEnabled(true);
		        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
		        	@Override
		        	public void onMyLocationChange(Location location) {
		        		
		        		//	Move map camera to match current position.
		                CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 14.0f);
		                if(cameraFirst) {
		                	googleMap.animateCamera(camera);
		            	} else {
		                	googleMap.moveCamera(camera);
		                	// In this listener the flag is set after the first move, the reverse
		                	// of the order in updateInstanceDetails.
		                	cameraFirst = true;
		                }
		        		
		        		//	Remove listener once we got the current location
		                googleMap.setOnMyLocationChangeListener((GoogleMap.OnMyLocationChangeListener)null);
		        	}
				});
			} else {
				this.googleMap.setMyLocationEnabled(false);
			}
		}
	}
	
	
	@Override
    public void onPause() {
        super.onPause();
        
        //	If the fragment is both geolocated and showing a map, pause the map view
        if(this.geolocated == true && this.showMap == true) {
        	this.googleMap.setMyLocationEnabled(false);
	        this.mapView.onPause();
        }
        scrollPosition = scrollView.getScrollY();
        this.cameraFirst = false;
        // Marks the details for refresh, so the next onCreateView reapplies them.
        pendingUpdate = true;
    }
	
	
	@Override
	public void onDestroy() {
		 //	If the fragment is both geolocated and showing a map, destroy the map view
        //	(a page restored by the system and dropped before its view was made has no map view)
        if(this.geolocated == true && this.showMap == true && this.mapView != null) {
        	this.mapView.onDestroy();
        }
		super.onDestroy();
		System.gc(); 
	}
	
	
	/* Fields */
	//	Description data
	protected String title, description;
	
	//	Instance data
	protected int sectionIndex;
	protected Date modifiedDate;
	protected String formId = null;
	protected int instanceId = -1;	//	Instance ID, -1 if not set
	protected String uuid = null;
	protected Date instanceModifiedDate = null;	//	Modified date of the instance
	protected Date serverModifiedDate = null;
	protected Date completionDate = null;
	protected boolean hasLocation = false;
	protected double latitude;
	protected double longitude;
	protected String userName = null;
	protected int userId = -1;
	
	//	Page data
	private String designKey;
	private boolean geolocated = false;
	private boolean showMap = true;
	private boolean argumentsLoaded = false;
	private boolean viewCreated = false;
	private boolean pendingUpdate = false;
	private FormManager.FormMode mode = FormManager.FormMode.INSERT;
	private boolean cameraFirst = true;
	
	//	Views
	private View introView;
	private TextView titleView, descriptionView;
	private TextView modifiedDateView, completionDateView, ownerView;
	private LinearLayout locationView;
	private RelativeLayout detailsLayout = null;
	private TextView startButton = null;
	
	private FormIntroScrollView scrollView;
	private int scrollPosition = 0;
	
	//	Google map
	private MapView mapView;
	private GoogleMap googleMap = null;
	private LocationHelper locationProvider = null;
}
