package org.linphone;

import java.util.ArrayList;

/**
 * Keeps a process-wide list of call address strings behind static methods. Duplicates are allowed,
 * a removal drops one occurrence, and membership is an equals-based lookup.
 */
public final class ListOfCalls {
	private static ArrayList<String> listOfCalls = new ArrayList<String>();

    public static void addCallToList(String paramAddressAsString){
        listOfCalls.add(paramAddressAsString);
    }

    public static void removeFromList(String paramAddressAsString){
        int index = listOfCalls.indexOf(paramAddressAsString);
        if(index != -1)
            listOfCalls.remove(paramAddressAsString);
    }

    public static boolean isOnTheList(String paramAddressAsString){
        int index = listOfCalls.indexOf(paramAddressAsString);
        return index != -1;
    }
}
