/*
 * Raw comparator that orders EOSStrippedParkingStay objects by real_duration, casting both
 * arguments, so any other type throws ClassCastException.
 */
package pt.brarotor.eos.utils.comparators;

import java.util.Comparator;

import pt.brarotor.eos.data.models.EOSStrippedParkingStay;

/**
 * Compare method to sort in ascending order by duration
 */
public class StayDurationComparator implements Comparator {
    @Override
    public int compare(Object parking, Object anotherParking) {
        return compareDuration((EOSStrippedParkingStay) parking, (EOSStrippedParkingStay) anotherParking);
    }

    public int compareDuration(EOSStrippedParkingStay parking, EOSStrippedParkingStay anotherParking) {
        if (parking.real_duration == anotherParking.real_duration) {
            return 0;
        }
        // Only the sign matters to sorting, so the extreme int values serve as less and greater: a
        // stay of 10 against one of 20 gives Integer.MIN_VALUE.
        return parking.real_duration < anotherParking.real_duration ?
                Integer.MIN_VALUE
                :
                Integer.MAX_VALUE;
    }
}
