/*
 * Flattens an EOSParkingSession into a Serializable record for display. The session's token, dates
 * and vehicle are always copied. Only when position data is present is the cost formatted in the
 * municipality's currency and the municipality name, position title and position token filled in,
 * so without it those four fields stay null.
 */
package pt.brarotor.eos.activities.parking.session;

import java.io.Serializable;
import java.util.Date;

import pt.brarotor.eos.data.models.EOSBasePositionInfoData;
import pt.brarotor.eos.data.models.EOSParkingSession;
import pt.brarotor.eos.data.models.EOSVehicle;
import pt.brarotor.eos.utils.CountryHelper;

public class ParkingSessionInfo implements Serializable {

    public EOSParkingSession session;
    public String token;
    public Date startDate;
    public Date endDate;
    public EOSVehicle vehicle;
    public String formattedCost;
    public String municipalityName;
    public String title;
    public String positionToken;

    public ParkingSessionInfo() {
    }

    public ParkingSessionInfo(EOSParkingSession session) {
        // Takes the position data from the session itself, so the session must be non-null.
        this(session, session.getPositionInfoData());

    }

    public ParkingSessionInfo(EOSParkingSession parkingSession, EOSBasePositionInfoData positionData) {
        this.session = parkingSession;
        token = parkingSession.getToken();
        startDate = parkingSession.getStartDate();
        endDate = parkingSession.getEndDate();
        vehicle = parkingSession.getVehicle();

        if (positionData != null) {
            // formatCost writes formattedCost in place rather than returning it, and the session's
            // cost-time pair must be non-null whenever position data is given.
            formatCost(positionData, parkingSession.getCostTimePair().getCost());
            municipalityName = positionData.getMunicipalContextData().getName();
            title = positionData.getTitle();
            positionToken = positionData.getToken();
        }
    }

    public void formatCost(EOSBasePositionInfoData positionData, Double cost) {
        formattedCost = CountryHelper.getCurrencyFormat(positionData.getMunicipalContextData().getCurrency()).format(cost);
    }
}
