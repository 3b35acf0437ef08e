/*
 * Collects the remote devices found during a Bluetooth inquiry and wakes the thread waiting on
 * this listener when the inquiry ends. Only devices whose major class is phone are kept, each
 * added once; service callbacks do nothing.
 */
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

  final class DeviceInquiryListener implements DiscoveryListener {
  public Vector devices = new Vector();

   /**
    * The connection argument is not stored.
    */
   public DeviceInquiryListener( BluetoothConnection connection ) {
   }
  
   public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
   
      switch ( cod.getMajorDeviceClass() ) {
       // major device class: phone
       case 0x200:
           if ( !devices.contains(btDevice) )
          {
            devices.addElement( btDevice);
          }
       break;
      }
      
      
   }
   
    public final void servicesDiscovered(int transID,
                     ServiceRecord[] serviceRecord) {
   }

    public final void inquiryCompleted(int discType) {
    synchronized(this) {
       // Releases the searcher blocked in wait on this object.
       notify();
    }
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
    }

 }
