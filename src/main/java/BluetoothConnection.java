/*
 * Runs one Bluetooth serial-port link between two game devices on a background thread. As host it
 * advertises a service and waits for a client. As client it searches nearby phones for the same
 * service UUID, then connects to the host the caller picks. run() does the setup for its role,
 * then polls receiveMessages every 20 ms while linked and not cancelled; a client must still call
 * connectToHost with an index into getHostNames. Each message is a tag byte plus data: '(' with
 * three floats, 'U' with an int, or 'W' alone.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

  public final class BluetoothConnection implements Runnable {
  private LocalDevice localDevice;
  private DiscoveryAgent discoveryAgent;
  /**
   * Shared by the host's service URL and the client's search; the false flag passed to new UUID
   * reads it as the long 128-bit form.
   */
  private static String serviceUuid = "4af244c22f8f46d6b8ba64595b0fd7e1";
  String friendlyName;
   private StreamConnection connection = null;
   private StreamConnectionNotifier scn = null;
   private InputStream inputStream = null;
   private DataInputStream dataInput = null;
   private DataOutputStream dataOutput = null;
   private OutputStream outputStream = null;
  public boolean noPlayers = false;
  /**
   * On a client, the number of matching hosts found; set to 1 once a link is open so
   * receiveMessages, which returns early at zero or less, starts reading.
   */
  private int hostCount;
  private boolean pendingRestart = false;
  public boolean isClient;
  private int[] playerSlots = new int[9];
  private String[] hostNames = null;
  public String status = "Searching...";
  public boolean connected = false;
  /**
   * Starts true so the guard in startThread lets the first call launch a thread.
   */
  public boolean cancelled = true;
  private boolean linked = false;
  public boolean gameStarted = false;
  private ServiceSearchListener serviceListener;
  public int receivedInt = -1;
  private float[] receivedVector = new float[3];

  /**
   * Role 1 makes this the host; any other value makes it a client.
   */
  public BluetoothConnection( int role )
   {
     isClient = true;
     gameStarted = false;
    receivedInt = -1;
     if ( role == 1 )
     isClient = false;

    playerSlots[1] = -1;

   }

  public final float[] getReceivedVector() { return receivedVector; }

  public final String[] getHostNames() { return hostNames; }

  public final void run()
   {
      try
       {

       if ( isClient )
      {

    if ( !linked )
     searchHosts();
       }
      else
      {

        if ( !linked )
       startServer();
      }

   // receiveMessages blocks on reads until the stream ends or fails, so the 20 ms sleep mainly
   // paces the loop while a client is linked but not yet connected.
   while ( linked && !cancelled )
           {
           if ( connected )
            receiveMessages();
           Thread.sleep(20);
          }
       }
   catch (Exception e)
   {
    e.printStackTrace();
   }

   }

   /**
    * Each step catches its own exception, records the step name in status and goes on to the next
    * one.
    */
   private void startServer()
   {
    try
    {
     hostCount = 1;
      localDevice = LocalDevice.getLocalDevice();
    discoveryAgent = localDevice.getDiscoveryAgent();
    // GIAC discoverability lets a client's general inquiry find this device.
    localDevice.setDiscoverable( DiscoveryAgent.GIAC);
    }
   catch (Exception e)
   {
    e.printStackTrace();
    status = "Connect fail :Agent";
   }

    try
    {
     friendlyName = localDevice.getFriendlyName();
    }
   catch (Exception e)
   {
    e.printStackTrace();
    status = "Connect fail :getFriendlyName()";
   }

    try
   {
     // Opening a localhost URL with this UUID registers the service under the device's friendly
     // name.
     String url = new StringBuffer().append("btspp://localhost:").append(serviceUuid).append(";name=").append(friendlyName).toString();

       scn = (StreamConnectionNotifier) Connector.open( url );

   }
   catch (Exception e)
   {
    e.printStackTrace();
    status = "Connect fail :Connector.open( url )";
   }

    try
    {
       status = "Waiting for players";
     // Blocks until one client connects; only this single connection is accepted.
     connection = scn.acceptAndOpen();
     status = "Client Connecting";

    }
   catch (Exception e)
   {
    e.printStackTrace();
    status = "Connect fail :acceptAndOpen";
   }

   openStreams();

   }

   /**
    * Wraps the connection's streams for typed reads and writes and marks the link connected. With
    * no connection it does nothing, so linked stays false and run's loop ends; if opening fails,
    * linked is still set and the loop runs.
    */
   public final void openStreams()
   {
      if ( connection != null )
    {

    try
    {
      inputStream = null;
      outputStream = null;
       dataInput = null;
      dataOutput = null;
      inputStream = connection.openInputStream();
     outputStream = connection.openOutputStream();
     dataInput = new DataInputStream( inputStream );
    dataOutput = new DataOutputStream( outputStream );
    status = "Connected";
     connected = true;
    }
   catch (Exception e)
   {
    e.printStackTrace();
    status = "Connect fail :Opening Streams";
   }
    linked = true;

      }
   }

   /**
    * Hides this device, runs a general inquiry and blocks until the inquiry listener reports
    * completion. Then it searches each phone found for the shared service, one at a time, waiting
    * for each search to finish.
    */
   private void searchHosts()
   {

   try
    {
     hostCount = 0;
     localDevice = LocalDevice.getLocalDevice();
     discoveryAgent = localDevice.getDiscoveryAgent();
     localDevice.setDiscoverable( DiscoveryAgent.NOT_DISCOVERABLE );
     DeviceInquiryListener dil = new DeviceInquiryListener(this);
     // Taking the listener's monitor before starting means its completion notify cannot run until
     // wait has released the lock.
     synchronized(dil) {
      discoveryAgent.startInquiry(DiscoveryAgent.GIAC, dil);
      dil.wait();
     }

     UUID[] uuid = new UUID[1];
     uuid[ 0 ] = new UUID(serviceUuid,false);

     int[] attr = new int[1];
     // Asks for attribute 0x100 in each returned record; the same attribute is read back below as
     // the host name string.
     attr[0] = 0x100;

     Enumeration myEnum = dil.devices.elements();
     serviceListener = new ServiceSearchListener(this);
     while( myEnum.hasMoreElements() )
     {
      synchronized( serviceListener )
      {
       discoveryAgent.searchServices(
         attr, uuid, (RemoteDevice)myEnum.nextElement(), serviceListener);
       serviceListener.wait();
      }
     }

    status = "Connecting";
    // One record is kept per responding device, e.g. three phones found and two offering the
    // service give hostCount 2 and two host names.
    hostCount = ServiceSearchListener.getServices(serviceListener).size();

    if ( hostCount > 0 )
    {
        hostNames = new String[ hostCount ];
        for ( int n = 0; n < hostCount; n ++ )
      {
       ServiceRecord r = (ServiceRecord)ServiceSearchListener.getServices(serviceListener).elementAt(n);
       hostNames[n] = (String)r.getAttributeValue(0x100).getValue();
    }
    // Keeps run's loop alive until connectToHost opens the link.
    linked = true;
    }
    else
    {
      // With no hosts, linked stays false, so run's loop ends and the caller sees noPlayers.
      noPlayers = true;
    }
  }
  catch( Exception e )
  {
   e.printStackTrace();
  }

   }

   /**
    * nr indexes the same list as getHostNames, from 0 to the host count minus 1. The record's URL
    * asks for no authentication or encryption and does not require the master role.
    */
   public final void connectToHost( int nr )
   {
    if ( hostCount > 0 )
     {
      try
   {
    // Marks the link open so receiveMessages reads input.
    hostCount = 1;
   connection = (StreamConnection)Connector.open(((ServiceRecord)ServiceSearchListener.getServices(serviceListener).elementAt( nr )).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false ));

      inputStream = connection.openInputStream();
      outputStream = connection.openOutputStream();
       dataInput = new DataInputStream( inputStream );
      dataOutput = new DataOutputStream( outputStream );
    status = "Connected";
    connected = true;
   }
  catch (Exception e)
  {
   e.printStackTrace();
  }
     if ( pendingRestart )
      restartThread();
     }
    else
     {
       status = "No playersfound";
       noPlayers = true;
       cancelled = true;
     }
   }

   /**
    * Sends 13 bytes: the '(' tag, then three 4-byte floats. It does nothing before streams exist;
    * a write failure cancels and closes the link.
    */
   public final void sendVector( float[] vec )
  {
   try
   {
    if ( dataOutput != null )
    {
      dataOutput.writeByte('(');
      dataOutput.writeFloat( vec[0] );
      dataOutput.writeFloat( vec[1] );
      dataOutput.writeFloat( vec[2] );
      dataOutput.flush();
    }
   }
   catch (Exception e)
   {
    e.printStackTrace();
    cancelled = true;
    closeConnection();
   }

  }

  /**
   * Sends 5 bytes: the 'U' tag and a 4-byte int, with the same failure handling as sendVector.
   */
  public final void sendInt( int dat )
  {
   try
   {
    if ( dataOutput != null )
    {
      dataOutput.writeByte('U');
      dataOutput.writeInt( dat );
      dataOutput.flush();
    }
   }
   catch (Exception e)
   {
    e.printStackTrace();
    cancelled = true;
    closeConnection();
   }

  }

  /**
   * Writes only the low 8 bits of mess as one untagged byte; a 'W' sent this way sets gameStarted
   * on the other side.
   */
  public final void sendByte( int mess )
  {
   try
   {
    if ( dataOutput != null )
    {
      dataOutput.writeByte(mess);
      dataOutput.flush();
    }
   }
   catch (Exception e)
   {
    e.printStackTrace();
    cancelled = true;
    closeConnection();
   }

  }

   /**
    * Reads tags until the stream ends, keeping only the latest vector or int; any other byte is
    * skipped as a single byte.
    */
   public final void receiveMessages()
   {
       if ( hostCount <= 0 )
        return;
    int received;
    try
    {
     if ( dataInput != null )
    {
     while ((received = dataInput.read()) != -1)
     {
      switch ( received )
      {
       case '(':
        receivedVector[0] = dataInput.readFloat();
       receivedVector[1] = dataInput.readFloat();
       receivedVector[2] = dataInput.readFloat();
       break;
       case 'U':
          receivedInt = dataInput.readInt();
      break;
      case 'W':
          gameStarted = true;
      break;
      }
     }
    }
    }
   catch (Exception e)
   {
    e.printStackTrace();
    cancelled = true;
    closeConnection();
   }

   }

   /**
    * Closes the typed and raw streams, then the connection, then the host's notifier; cancelled is
    * set even if a close throws, which stops run's loop.
    */
   public final void closeConnection()
   {
    try
    {
    if ( dataOutput != null )
    dataOutput.close();
    if ( outputStream != null )
    outputStream.close();
    if ( dataInput != null )
    dataInput.close();
    if ( inputStream != null )
    inputStream.close();
    if ( connection != null )
    connection.close();
    if ( scn != null )
    scn.close();
    }
   catch (Exception e)
   {
 e.printStackTrace();
   }
      cancelled = true;
   }


   public final void cancel()
  {
   if ( !cancelled )
   cancelled = true;
  }

  /**
   * Starts a thread only when cancelled, so calls while one is running do nothing; restartThread
   * skips this check.
   */
  public final void startThread()
  {
   if ( cancelled )
   {
   System.gc();
    cancelled = false;
    Thread t = new Thread( this );
    t.start();
   }
  }

  public final void restartThread()
  {
   System.gc();
    cancelled = false;
    Thread t = new Thread( this );
    t.start();
  }

 }
