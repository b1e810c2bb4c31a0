/*
 * Runs a desktop Instagram media downloader: it checks a stored licence key, opens a
 * Selenium-driven browser and builds a small Swing window. The download button hands the typed
 * URLs to a single worker thread. For each URL, getImages loads and scrolls the profile,
 * collecting post links into validImages. downloadImages then saves each post's media under
 * Downloads/<profile>/. All methods share static state: driver, validImages, sortBy, trialVersion
 * and versionMessage. The frame title reports each stage, so window must exist before any download
 * starts.
 */
import java.awt.Color;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.safari.SafariDriver;

public class Main 
{
	/**
	 * Hardware address of the local host's network interface, as dashed hex; both the key and the
	 * buy dialog are built from it.
	 */
	static String motherboardID = "";
	private JFrame frmEasyInstagramDownloader;
	private JTextField textField;
	/**
	 * Static so that the static download code can reach the frame to update its title.
	 */
	static Main window;
	/**
	 * Single browser session, reused for every profile and for opening the shop page.
	 */
	static WebDriver driver;
	/**
	 * Post links for the profile currently being processed; cleared before each URL and then
	 * filled by getImages.
	 */
	static ArrayList<ImageData> validImages = new ArrayList<ImageData>();
	JLabel download;
	JLabel buy;
	JLabel date;
	JLabel comments;
	JLabel likes;
	/**
	 * Gates multiple URLs, sorting by likes or comments and the per-item delay; it becomes false
	 * when the stored or entered key matches key.
	 */
	static boolean trialVersion = true;
	static String sortBy = "Date"; //Can be "Comments" or "Likes"
	static char[] chunks;
	static int iChunks;
	/**
	 * Expected licence key, computed by generateKey from motherboardID.
	 */
	static String key = "";
	/**
	 * Prefix put in front of every frame title.
	 */
	static String versionMessage = "[Trial] ";
	static ExecutorService worker = Executors.newSingleThreadExecutor(); //Downloads run here, one after another, so that the window stays free

	public static void main(String[] args) throws IOException 
	{
		// The driver executables must be named before createDriver builds a Chrome or Internet
		// Explorer session.
		System.setProperty("webdriver.chrome.driver", "chromedriver.exe");
		System.setProperty("webdriver.ie.driver", "IEDriverServer.exe");
		// Must run before generateKey, which reads motherboardID.
		motherboardID = getmotherboardID();
		generateKey();
		File file = new File("DONT_DELETE.txt");
		if(file.exists())
		{
			BufferedReader br = null;
			String fileKey = null;
			try //Initialize file reader
			{
				br = new BufferedReader(new FileReader(file));
				fileKey = br.readLine();
			} 
			catch (FileNotFoundException e){e.printStackTrace();}
			// Only the first line of the key file is compared; the buy handler writes the key
			// there and the ID on the second line.
			if(key.equals(fileKey))
			{
				trialVersion = false;
				versionMessage = "[Pro] ";
			}
			else
			{
				trialVersion = true;
				JOptionPane.showMessageDialog(null, "IMPORTANT: It appears your key is incorrect. If you have purchased the software,"
						+ " please contact support@contact.example to resolve the issue. \n \n You are currently using the trial version. "
						+ "In the 5$ full version: \n \n - The 5 second wait between downloads is removed \n - You are able to paste many "
						+ "profiles at once and leave E.I.D. runnning in the background \n - You're able to download and number images by the"
						+ " number of likes/comments \n \n To purchase the full version and show your much appreciated support, "
						+ "simply click the buy button once the program loads :) ");
			}
		}
		else
		{
			JOptionPane.showMessageDialog(null, "Welcome to Easy Instagram Downloader. You are currently using the trial version."
					+ " In the 5$ full version: \n \n - The 5 second wait between downloads is removed \n - You are able to"
					+ " paste many profiles at once and leave E.I.D. runnning in the background \n - You're able"
					+ " to download and number images by the number of likes/comments \n \n To purchase the full "
					+ "version and show your much appreciated support, simply click the buy button once the program loads :) ");
		}
		try 
		{
			createDriver();
		} 
		catch (MalformedURLException e1) 
		{	e1.printStackTrace();	} 
		catch (IOException e1) {	e1.printStackTrace();	}
		// The window is built on the Swing event thread after the browser has been chosen.
		EventQueue.invokeLater(new Runnable() 
		{					
			public void run() 
			{
				try 
				{
					window = new Main();
					window.frmEasyInstagramDownloader.setVisible(true);
				} 
				catch (Exception e) 
				{	e.printStackTrace();	}
			}
		});
	}
	
	public Main() 
	{
		initialize();
	}
	
	/**
	 * Finds the interface bound to the local host address and formats its hardware bytes as
	 * two-digit uppercase hex joined by dashes.
	 */
	public static String getmotherboardID() throws UnknownHostException, SocketException
	{
		InetAddress ip = InetAddress.getLocalHost();
		NetworkInterface network = NetworkInterface.getByInetAddress(ip);
		byte[] motherboardID = network.getHardwareAddress();
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < motherboardID.length; i++) 
		{
			// For example, bytes 0x0A and 0x1B give "0A-1B", with no dash after the last byte.
			sb.append(String.format("%02X%s", motherboardID[i], (i < motherboardID.length - 1) ? "-" : ""));
		}

		return sb.toString();
	}

	private void initialize() 
	{
		frmEasyInstagramDownloader = new JFrame();
		frmEasyInstagramDownloader.setTitle( versionMessage + "Easy Instagram Downloader (Ready)");
		frmEasyInstagramDownloader.getContentPane().setBackground(Color.BLACK);
		frmEasyInstagramDownloader.getContentPane().setLayout(null);
		
		textField = new JTextField();
		textField.setBounds(10, 11, 500, 36);
		frmEasyInstagramDownloader.getContentPane().add(textField);
		textField.setColumns(10);
		
		download = new JLabel("");
		download.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mousePressed(MouseEvent event) 
			{
				download.setIcon(new ImageIcon("ProgramPics/downloadDown.jpg"));
			}
			public void mouseReleased(MouseEvent event)
			{
				// With no space, a trailing one is added; split drops trailing empty strings, so
				// one URL gives an array of length 1, and "a b" gives 2.
				if(!textField.getText().contains(" "))
					textField.setText(textField.getText() + " ");
				String[] urls = textField.getText().split(" ");
				// Trial users may submit only one URL per click.
				if(urls.length > 1 && trialVersion)
				{
					JOptionPane.showMessageDialog(null, "Sorry, in the trial version, multiple links can't be downloaded from at once");
					download.setIcon(new ImageIcon("ProgramPics/download.jpg"));
					return;
				}
				else
					worker.execute(new Runnable()
					{
						public void run()
						{
							for(int i = 0; i < urls.length; i++)
							{
								try 
								{
									// Each URL starts with an empty list, so links from the
									// previous profile are not downloaded again.
									validImages.clear();
									if(getImages(urls[i])) downloadImages();
								}
								catch (IOException | InterruptedException e) 
								{	e.printStackTrace(); }
							}
							// The beep signals that every URL is finished; it runs after the loop
							// and only for non-trial users.
							if(!trialVersion) Toolkit.getDefaultToolkit().beep();
							download.setIcon(new ImageIcon("ProgramPics/download.jpg"));
						}
					});
			}
		});
		download.setIcon(new ImageIcon("ProgramPics/download.jpg"));
		download.setBounds(10, 53, 156, 131);
		frmEasyInstagramDownloader.getContentPane().add(download);
		
		buy = new JLabel("");
		buy.setIcon(new ImageIcon("ProgramPics/buy.jpg"));
		buy.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mousePressed(MouseEvent event) 
			{
				buy.setIcon(new ImageIcon("ProgramPics/buyDown.jpg"));
			}
			public void mouseReleased(MouseEvent event)
			{
				// The ID is placed in the text field and prefilled in the input dialog so it can
				// be copied.
				textField.setText(motherboardID);
				if(trialVersion)
				{
					JOptionPane.showInputDialog(null, "Please copy your unique ID code "
							+ "which you will be required to enter on the website: ", motherboardID);
					// The shop page opens in the automated browser session rather than in the
					// system browser.
					driver.navigate().to("http://shop.example/Buy.html");
					String userKey = JOptionPane.showInputDialog(null, "If you have it, "
							+ "please enter your validation code (not the code from the previous popup box): ");
					if(key.equals(userKey)) 
					{
						// Writing the key and ID lets main recognise the licence on the next
						// start.
						File f = new File("DONT_DELETE.txt");
						PrintStream p = null;
						try {p = new PrintStream(f);} 
						catch (FileNotFoundException e){	e.printStackTrace();	}
						p.println(key);
						p.println(motherboardID);
						JOptionPane.showMessageDialog(null, "Thanks for buying the software :) Enjoy!");
						trialVersion = false;
						versionMessage = "[Pro] ";
						window.frmEasyInstagramDownloader.setTitle( versionMessage +  "Easy Instagram Downloader (Ready)");
					}
					else
						JOptionPane.showMessageDialog(null, "Key incorrect. To avoid errors, make sure to copy and paste it rather than typing it...");
				}
				else
					JOptionPane.showMessageDialog(null, "It appears you have already downloaded the "
							+ "program. I won't stop you from buying it again, though I suspect you made a mistake ;)");
				buy.setIcon(new ImageIcon("ProgramPics/buy.jpg"));
			}
		});
		buy.setBounds(180, 53, 156, 131);
		frmEasyInstagramDownloader.getContentPane().add(buy);
		
		date = new JLabel("");
		// Date, comments and likes act as a radio group: pressing one shows its pressed icon,
		// resets the other two and sets sortBy.
		date.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mousePressed(MouseEvent event) 
			{
				date.setIcon(new ImageIcon("ProgramPics/dateDown.jpg"));
				comments.setIcon(new ImageIcon("ProgramPics/comments.jpg"));
				likes.setIcon(new ImageIcon("ProgramPics/likes.jpg"));
				sortBy = "Date";
			}
		});
		date.setIcon(new ImageIcon("ProgramPics/dateDown.jpg"));
		date.setBounds(350, 55, 160, 42);
		frmEasyInstagramDownloader.getContentPane().add(date);
		
		comments = new JLabel("");
		comments.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mousePressed(MouseEvent event) 
			{
				// In trial mode sortBy stays "Date" and the icons do not change.
				if(trialVersion) JOptionPane.showMessageDialog(null, "Sorry. In the trial version your files"
						+ " will only be downloaded by date. \n"
						+ " In order to download files by their number of likes/comments, "
						+ "please purchase the full version for only $5 :)");
				else
				{
					comments.setIcon(new ImageIcon("ProgramPics/commentsDown.jpg"));
					date.setIcon(new ImageIcon("ProgramPics/date.jpg"));
					likes.setIcon(new ImageIcon("ProgramPics/likes.jpg"));
					sortBy = "Comments";
				}
			}
		});
		comments.setIcon(new ImageIcon("ProgramPics/comments.jpg"));
		comments.setBounds(350, 142, 160, 42);
		frmEasyInstagramDownloader.getContentPane().add(comments);
		
		likes = new JLabel("");
		likes.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mousePressed(MouseEvent event) 
			{
				if(trialVersion) JOptionPane.showMessageDialog(null, "Sorry. In the trial version your files"
						+ " will only be downloaded by date. \n"
						+ " In order to download files by their number of likes/comments, "
						+ "please purchase the full version for only $5 :)");
				else
				{
					likes.setIcon(new ImageIcon("ProgramPics/likesDown.jpg"));
					comments.setIcon(new ImageIcon("ProgramPics/comments.jpg"));
					date.setIcon(new ImageIcon("ProgramPics/date.jpg"));
					sortBy = "Likes";
				}
			}
		});
		likes.setIcon(new ImageIcon("ProgramPics/likes.jpg"));
		likes.setBounds(350, 98, 170, 42);
		frmEasyInstagramDownloader.getContentPane().add(likes);
		frmEasyInstagramDownloader.setBackground(Color.BLACK);
		frmEasyInstagramDownloader.setBounds(100, 100, 536, 230);
		frmEasyInstagramDownloader.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
	
	/**
	 * Linear scan that compares only the URL, so a link that appears twice on the page is kept
	 * once.
	 */
	protected boolean alreadyAdded(ImageData imageData) 
	{
		for(ImageData id: validImages)
			if(imageData.url.equals(id.url)) return true;
		
		return false;
	}

	protected boolean getImages(String url) throws IOException, InterruptedException
	{
		File file = new File("pageSource.txt");
		PrintStream ps = new PrintStream(file);
				
		window.frmEasyInstagramDownloader.setTitle(versionMessage + "Easy Instagram Downloader (Loading Page)");
		if(url.contains("http"))
			driver.navigate().to(url);
		if(!url.contains("http") && url.contains("instagram"))
			driver.navigate().to("http://" + url);
		if(!url.contains("http") && !url.contains("instagram"))
			driver.navigate().to("http://instagram.com/" + url);
		String oldSource = "";
		String source = driver.getPageSource();
		JavascriptExecutor jse = (JavascriptExecutor) driver;
		
		// Returning false makes the caller skip downloadImages for this URL.
		if(source.contains("This user is private"))
		{
			if(source.contains("Page Not Found"))
				JOptionPane.showMessageDialog(null,"Sorry That Page Doesn't Exist! You Could Always Make That Account Though :)");
			else	
				JOptionPane.showMessageDialog(null,"Sorry That User Is Private!");
			ps.close();
			return false;
		}
		window.frmEasyInstagramDownloader.setTitle(versionMessage + "Easy Instagram Downloader (Scrolling)");
		
		
		// Keeps scrolling until the page reports "All items loaded" or four passes in a row fail
		// to load more items (tries > 3).
		int tries = 0;
		while(true)
		{
			if(driver.getPageSource().contains("All items loaded") || tries > 3)
				break;
			source = driver.getPageSource();
			while(true)
			{
				// Clicks the load-more label while the source has grown by more than 200
				// characters since the last snapshot. The empty starting oldSource makes the first
				// pass click.
				if(source.length() - oldSource.length() > 200 || source.equals(""))
				{
					oldSource = driver.getPageSource();
					
					jse.executeScript("window.scrollTo(0,document.body.scrollHeight);");
					
					try
					{
						WebElement morePics = driver.findElement(By.xpath("//span[contains(concat(' ', @class, ' '), 'pgmbLabel')]"));
						morePics.click();
						
						jse.executeScript("scroll(0, 5000);");
						
						Thread.sleep(250);
						
						source = driver.getPageSource();
						// A successful click resets the failure count, so only consecutive
						// unproductive passes end the outer loop.
						tries = 0;
					}
					catch(Exception e)
					{
						if(driver.getPageSource().contains("All items loaded")) break;
						e.printStackTrace();
					}
				}				
				else break;
			}
			// Waits two seconds for more items to load before the next pass, unless loading is
			// already complete.
			if(!driver.getPageSource().contains("All items loaded")) Thread.sleep(2000);
			
			jse.executeScript("window.scrollTo(0,document.body.scrollHeight);");
			
			tries++;
		}
		// The fully scrolled page source is saved to pageSource.txt.
		ps.println(driver.getPageSource());
		ps.close();
		
		window.frmEasyInstagramDownloader.setTitle(versionMessage + "Easy Instagram Downloader (Gathering Links)");
		
		// Grid items and image links are paired by index, so the i-th stats element is assumed to
		// belong to the i-th link.
		List<WebElement> likeWE = driver.findElements(By.xpath("//div[contains(concat(' ', @class, ' '), ' PhotoGridMediaItem ')]"));
		List<WebElement> linkWE = driver.findElements(By.xpath("//a[contains(concat(' ', @class, ' '), ' pgmiImageLink ')]"));
		
		for(int i = 0; i < linkWE.size(); i++)
		{
			int stats = 0;

			if(sortBy.equals("Likes"))
			{
				String temp = likeWE.get(i).getAttribute("aria-label");
				// For a label such as "1,234 likes, 56 comments", the text before the first space
				// gives "1,234", and removing the comma gives 1234.
				stats = Integer.parseInt(temp.substring(temp.indexOf("\"")+1, temp.indexOf(" ")).replace(",", ""));
			}
			
			if(sortBy.equals("Comments"))
			{
				String temp = likeWE.get(i).getAttribute("aria-label");
				// For the same label, the text between ", " and " c" is "56".
				stats = Integer.parseInt(temp.substring(temp.indexOf(", ")+2, temp.indexOf(" c")).replace(",", ""));
			}
			String imageLink = linkWE.get(i).getAttribute("href");
			ImageData imageData = new ImageData(imageLink, stats);
			if(!alreadyAdded(imageData)) validImages.add(imageData);
		}
		
		// Date order keeps the page order; like or comment order sorts from most to least via
		// ImageData.compareTo.
		if(!sortBy.equals("Date")) Collections.sort(validImages);
		
		return true;
	}
	
	public static void downloadImages() throws IOException, InterruptedException 
	{
		int num = 0;
		
		String folder = driver.getCurrentUrl();
		if(folder.endsWith("/")) folder = folder.substring(0, folder.length()-1);
		folder = folder.substring(folder.lastIndexOf("/")+1, folder.length());
		folder += "/";
		
		new File("Downloads/" + folder).mkdirs();
		// The new folder is opened in the desktop file browser before downloading starts.
		Desktop.getDesktop().open(new File("Downloads/" + folder));
		
		window.frmEasyInstagramDownloader.setTitle(versionMessage + "Easy Instagram Downloader (Downloading Media)");

		for(ImageData image: validImages)
		{
			URL url = new URL(image.url);
			
			URLConnection uc = url.openConnection();
			uc.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:25.0) Gecko/20100101 Firefox/25.0");
			InputStream inputStream = uc.getInputStream();
			FileOutputStream outputStream = null;

			// A direct .jpg link is saved as the profile picture. Any other link is a post page,
			// which is saved to currentImagePage.html and scanned below.
			if(image.url.contains(".jpg"))
				outputStream = new FileOutputStream("Downloads/" + folder + "profilePic.jpg");
			else
				outputStream = new FileOutputStream("currentImagePage.html");
			
			int bytesRead = -1;
			int BUFFER_SIZE = 4096;
			byte[] buffer = new byte[BUFFER_SIZE];
			 
			while ((bytesRead = inputStream.read(buffer)) != -1) 
				outputStream.write(buffer, 0, bytesRead);
			 
			outputStream.close();
			inputStream.close();
					
			//finds the image URL from the local page source
			BufferedReader br = new BufferedReader(new FileReader("currentImagePage.html"));
			String line;
			
			if(!image.url.contains(".jpg"))
			while((line = br.readLine()) != null)
			{
				// Each line with an og:image or "og:video" tag yields one media file. num numbers
				// the files 1, 2, … in validImages order, so a likes sort numbers the most-liked
				// first.
				if(line.contains("og:image") || line.contains("\"og:video\""))
				{
					num++;
					
					// For <meta property="og:image" content="X" />, splitting on quotes gives
					// [<meta property=, og:image,  content=, X,  />], so index 3 is the media URL.
					String[] s = line.split("\"");
					url = new URL(s[3]);
					
					String path = url.getPath();
					String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
					// The extension is taken from the last path segment, e.g. ".mp4"; a name
					// without a dot gets no extension.
					String fileExtension = name.contains(".") ? name.substring(name.lastIndexOf("."), name.length()) : "";
						
					uc = url.openConnection();
					uc.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:25.0) Gecko/20100101 Firefox/25.0");
					inputStream = uc.getInputStream();
					if(line.contains("og:image"))
					{
						outputStream = new FileOutputStream("Downloads/" + folder + num + fileExtension);
					}						
					if(line.contains("og:video"))
					{
						// Videos go into a Videos subfolder that is created on demand.
						new File("Downloads/" + folder + "Videos/").mkdirs();
						outputStream = new FileOutputStream("Downloads/" + folder + "Videos/" + num + fileExtension);
					}
		 
					while ((bytesRead = inputStream.read(buffer)) != -1) 
						outputStream.write(buffer, 0, bytesRead);
					outputStream.close();
					inputStream.close();
				}
			}
			br.close();
			// Trial mode waits five seconds after each post, counting down in the title.
			if(trialVersion)
			{
				window.frmEasyInstagramDownloader.setTitle(versionMessage + "Easy Instagram Downloader (Trial Delay: 5)");
				Thread.sleep(1000);
				window.frmEasyInstagramDownloader.setTitle(versionMessage + "Easy Instagram Downloader (Trial Delay: 4)");
				Thread.sleep(1000);
				window.frmEasyInstagramDownloader.setTitle(versionMessage + "Easy Instagram Downloader (Trial Delay: 3)");
				Thread.sleep(1000);
				window.frmEasyInstagramDownloader.setTitle(versionMessage + "Easy Instagram Downloader (Trial Delay: 2)");
				Thread.sleep(1000);
				window.frmEasyInstagramDownloader.setTitle(versionMessage + "Easy Instagram Downloader (Trial Delay: 1)");
				Thread.sleep(1000);
			}
		}
		
		window.frmEasyInstagramDownloader.setTitle(versionMessage + "Easy Instagram Downloader (Ready)");	
	}
	
	public static void createDriver() throws MalformedURLException, IOException 
	{
		String[] browsers = {"Firefox (Recommended)","Chrome (Recommended)","Internet Explorer (Not Recommended)","Safari (Not Recommended)"};
		// Offers four browsers, with Firefox preselected; the chosen label selects the driver
		// class.
		String browser = (String)JOptionPane.showInputDialog(null,"Select A Browser To Use. If They Are Installed On Your System, We Recommend Chrome Or Firefox ","Choose Browser",JOptionPane.QUESTION_MESSAGE, null, browsers,browsers[0]);	
		
		if (browser.equals("Chrome (Recommended)"))
			driver = new ChromeDriver();
		else if (browser.equals("Firefox (Recommended)"))
			driver = new FirefoxDriver();
		else if (browser.equals("Internet Explorer (Not Recommended)"))
			driver = new InternetExplorerDriver();
		else if (browser.equals("Safari (Not Recommended)"))
			driver = new SafariDriver();
		else
		{ 
			JOptionPane.showMessageDialog(null, "No Valid Browser Selected. The Program Will Quit");	
		}
	}
	
	//Derives the licence key from the characters of the motherboard ID
	private static void generateKey()
	{
		// Adds up the character codes, then repeatedly adds value × length × code. For example,
		// "AB" (65, 66) sums to 131, then 131 + 131·2·65 = 17161, then 17161 + 17161·2·66 =
		// 2282413. On a longer ID the int arithmetic wraps around.
		chunks = motherboardID.toCharArray();
		int value = 0;
		for(int i = 0; i < chunks.length; i++)
			value += chunks[i];
		for(int i = 0; i < chunks.length; i++)
			value += (value) * chunks.length * chunks[i];
		// Wraparound can leave a negative sum, so it is flipped to keep the key free of a minus
		// sign.
		if(value < 0) value *= -1;
		
		key = Integer.toString(value);
		if(key.length() > 12) key = key.substring(0, 12);
	}
}
