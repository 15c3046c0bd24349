/*
 * Builds and configures round gauge views for vehicle readings shown on a dashboard.
 * createDashboard inflates the view for the requested gauge shape, then initRoundDashboardView
 * sets that gauge's range, its two-line title and its background image according to the kind of
 * reading it will show. Only the ROUND shape produces a view; any other shape gets null back, so
 * callers must check the result.
 */
package com.eldatro.ui;

import android.app.Activity;

import com.eldatro.R;

public class DashboardFactory {

	public enum DataType {
		CAR_SPEED,
		ENGINE_RPM,
		COOLANT_TEMPERATRUE,
		ENGINE_LOAD,
		BATTERY_VOLTAGE,
		REMAINING_FUEL,
		INSTANT_FUEL,
		ENVIRONMENTAL_TEMPERATURE,
		FUEL_PRESSURE,
		INTAKE_PRESSURE,
		TIMING_ADVANCE,
		INTAKE_TEMPERATURE,
		INTAKE_FLOW,
		THROTTLE_POSITION,
		COMMANDED_EGR,
		EGR_ERROR,
		BAROMETRIC_PRESSURE
	};

	public enum DashboardType {
		ROUND,
		SQUARE,		
	};

	/**
	 * Inflates with a null parent, so layout parameters on the layout's root are not applied here;
	 * the caller sets them when it adds the view. The cast to RoundDashboardView holds only if
	 * round_dashboard_view's root element is that class. For SQUARE the switch falls to default
	 * and the method returns null.
	 */
	public static DashboardBaseView createDashboard(Activity context, DashboardType dbType, DataType dataType) {
		DashboardBaseView dbView = null;
		switch (dbType) {
		case ROUND:
			dbView = (DashboardBaseView) context.getLayoutInflater().inflate(R.layout.round_dashboard_view, null);
			initRoundDashboardView(context, (RoundDashboardView)dbView, dataType);
			break;

		default:
			break;
		}
		return dbView;
	}


	/**
	 * Each case sets the same three things: a progress range starting at 0, a title made of the
	 * unit, a newline and a localized label, and a background drawable. Readings with a shared
	 * unit and scale reuse the same pair, e.g. engine load, remaining fuel, throttle position and
	 * both EGR readings all use 0 to 110 with dashboard_100. A data type with no case keeps the
	 * view as inflated.
	 */
	private static void initRoundDashboardView(Activity activity, RoundDashboardView view, DataType dataType) {
		switch (dataType) {
		case CAR_SPEED:
			view.setProgressLimit(0, 330);
			view.setTitle("km/h" + "\n" + activity.getString(R.string.drive_speed));
			view.setBackgroundResource(R.drawable.dashboard_300);
			break;
		case ENGINE_RPM:			
			view.setProgressLimit(0, 11000);
			view.setTitle("RPM" + "\n" + activity.getString(R.string.engin_speed));
			view.setBackgroundResource(R.drawable.dashboard_10);
			break;
		case COOLANT_TEMPERATRUE:		
			view.setProgressLimit(0, 220);
			// This is the only case that also sets an initial value, so the coolant gauge starts
			// at 0 while the others keep whatever value the view has after inflation.
			view.setValue(0);
			view.setTitle("°C" + "\n" + activity.getString(R.string.temperature));
			view.setBackgroundResource(R.drawable.dashboard_40_160);
			break;
		case ENGINE_LOAD:
			view.setProgressLimit(0, 110);
			view.setTitle("%" + "\n" + activity.getString(R.string.calculated_engine_load));
			view.setBackgroundResource(R.drawable.dashboard_100);
			break;
		case BATTERY_VOLTAGE:
			view.setProgressLimit(0, 55);  
			view.setTitle("V" + "\n" + activity.getString(R.string.voltage));
			view.setBackgroundResource(R.drawable.dashboard_50);
			break;
		case REMAINING_FUEL:
			view.setProgressLimit(0, 110); 
			view.setTitle("%" + "\n" + activity.getString(R.string.remain_fuel));
			view.setBackgroundResource(R.drawable.dashboard_100);
			break;
		case INSTANT_FUEL:
			view.setProgressLimit(0, 110); 
			view.setTitle("L/100km" + "\n" + activity.getString(R.string.instance_cosumption));			
			view.setBackgroundResource(R.drawable.dashboard_100);
			break;		
		case ENVIRONMENTAL_TEMPERATURE:
			view.setProgressLimit(0, 220); 
			view.setTitle("°C" + "\n" + activity.getString(R.string.environmental_temperature));			
			view.setBackgroundResource(R.drawable.dashboard_40_160);
			break;		
		case FUEL_PRESSURE:
			view.setProgressLimit(0, 1100);
			view.setTitle("kPa" + "\n" + activity.getString(R.string.fuel_pressure));
			view.setBackgroundResource(R.drawable.dashboard_10);
			break;	
		case INTAKE_PRESSURE:
			view.setProgressLimit(0, 550);
			view.setTitle("kPa" + "\n" + activity.getString(R.string.intake_pressure));
			view.setBackgroundResource(R.drawable.dashboard_500);
			break;	
		case TIMING_ADVANCE:
			view.setProgressLimit(0, 220);
			view.setTitle("°" + "\n" + activity.getString(R.string.timing_advance));
			view.setBackgroundResource(R.drawable.dashboard_100_100);
			break;
		case INTAKE_TEMPERATURE:
			view.setProgressLimit(0, 220);
			view.setTitle("°C" + "\n" + activity.getString(R.string.intake_temperature));
			view.setBackgroundResource(R.drawable.dashboard_40_160);
			break;
		case INTAKE_FLOW:
			view.setProgressLimit(0, 550);
			view.setTitle("g/s" + "\n" + activity.getString(R.string.intake_flow));
			view.setBackgroundResource(R.drawable.dashboard_500);
			break;	
		case THROTTLE_POSITION:
			view.setProgressLimit(0, 110);
			view.setTitle("%" + "\n" + activity.getString(R.string.throttle_position));
			view.setBackgroundResource(R.drawable.dashboard_100);
			break;	
		case COMMANDED_EGR:
			view.setProgressLimit(0, 110);
			view.setTitle("%" + "\n" + activity.getString(R.string.commanded_egr));
			view.setBackgroundResource(R.drawable.dashboard_100);
			break;	
		case EGR_ERROR:
			view.setProgressLimit(0, 110);
			view.setTitle("%" + "\n" + activity.getString(R.string.egr_error));
			view.setBackgroundResource(R.drawable.dashboard_100);
			break;
		case BAROMETRIC_PRESSURE:		
			view.setProgressLimit(0, 330);
			view.setTitle("kPa" + "\n" + activity.getString(R.string.barometric_pressure));
			view.setBackgroundResource(R.drawable.dashboard_300);
			break;
		default:
			break;
		}
	}
}
