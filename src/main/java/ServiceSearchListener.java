/*
 * Gathers service records found during service searches and wakes the thread waiting on this
 * listener when each search ends. Records build up across searches, and getServices exposes this
 * shared list.
 */
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

  final class ServiceSearchListener implements DiscoveryListener {
  private Vector services = new Vector();

   public ServiceSearchListener( BluetoothConnection connection ) {
   }
  
   public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
   }
   
    public final void servicesDiscovered(int transID,
                     ServiceRecord[] serviceRecord) {
  // Only the first record of each batch is kept.
  services.addElement(serviceRecord[0]);
   }

    public final void inquiryCompleted(int discType) {
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
      synchronized(this) {
       notify();
    }
  }

   static final Vector getServices( ServiceSearchListener o )
   {
      return o.services;
   }

 }
