/*
 * Drives Main end to end: before all tests it builds a profiles folder, starts a separate Java
 * process serving those profiles on a free port, routes this JVM's HTTP and HTTPS through that
 * port as a proxy, and opens one Chromium that every test shares. Each test starts Main through
 * start(), fills its text field, posts clicks to its labels, answers its option dialogs with
 * answer(), and waits with idle() before comparing Downloads with the profile files byte for byte.
 * cleanUp disposes the window and removes Downloads and DONT_DELETE.txt after each test, so no
 * test sees another's files.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

//Runs in target/ (see pom.xml): Main writes Downloads/, DONT_DELETE.txt and its page files there
public class MainTest
{
	/**
	 * Relative to the working directory, and deleted before and after the run, so files left by an
	 * aborted run don't change the posts.
	 */
	static Path profiles = Path.of("test-profiles");
	static Process standIn;
	static WebDriver chromium;

	@BeforeAll
	static void startStandIn() throws Exception
	{
		delete(profiles);
		profile("alice", "a1.jpg 5 1", "a2.mp4 9 3", "a3.jpg 7 2", "a1.jpg 5 1");
		profile("carol", "c1.jpg 1 1", "c2.jpg 9 9");
		profile("bob", "b1.jpg 1 1");
		// A file named private makes the server answer bob's page as a private profile.
		Files.createFile(profiles.resolve("bob/private"));
		int port;
		// Port 0 lets the OS pick a free port, which is released here so the child process can
		// bind it.
		try(ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		// Runs the single-file source with this JDK from the project root, one level above
		// target/, so the profiles path is passed as absolute.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/InstagramStub.java", "" + port,
				profiles.toAbsolutePath().toString()).directory(new File("..")).inheritIO().start();
		// Polls every 200 ms until the port accepts a connection, and rethrows once 152 attempts,
		// about 30 seconds, have failed.
		for(int i = 0; ; i++, Thread.sleep(200))
			try(Socket socket = new Socket("127.0.0.1", port))
			{
				break;
			}
			catch(Exception e)
			{
				if(i > 150) throw e;
			}
		// Makes the JVM's URL connections use the server as proxy, so Main's own requests reach it
		// rather than the internet.
		for(String scheme: new String[] {"http", "https"})
		{
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", "" + port);
		}
		//Stands for the user's pick of Chrome: as root, Chromium needs --no-sandbox, which Main doesn't pass
		chromium = new ChromeDriver(new ChromeDriverService.Builder().usingDriverExecutable(new File("/usr/bin/chromedriver")).build(),
				new ChromeOptions().addArguments("--no-sandbox", "--proxy-server=http://127.0.0.1:" + port));
	}

	@AfterAll
	static void stopStandIn() throws Exception
	{
		chromium.quit();
		standIn.destroy();
		delete(profiles);
		for(String file: new String[] {"pageSource.txt", "currentImagePage.html"})
			Files.deleteIfExists(Path.of(file));
	}

	@AfterEach
	void cleanUp() throws Exception
	{
		// Main.window is null when a test never called start, as in imageDataSortsMostFirst.
		if(Main.window != null) frame().dispose();
		delete(Path.of("Downloads"));
		Files.deleteIfExists(Path.of("DONT_DELETE.txt"));
	}

	@Test
	void downloadsAProfileInDateOrder() throws Exception
	{
		start();
		//A post's page never says "All items loaded": the scrolling gives up, and its folder stays empty. It comes
		//first, so that the file manager has opened the folder before it is deleted
		type("instagram.com/p/a3/");
		click(Main.window.download);
		idle();
		assertTrue(frame().getTitle().endsWith("(Ready)"));
		assertDownloaded("a3");
		type("alice");
		click(Main.window.download);
		// A one-element array, so the lambda run on the event thread can hand the title back to
		// this thread.
		String[] title = {""};
		// Up to 300 reads 100 ms apart, about 30 seconds, each taken on the event thread.
		for(int i = 0; i < 300 && !title[0].contains("(Trial Delay: "); i++, Thread.sleep(100))
			EventQueue.invokeAndWait(() -> title[0] = frame().getTitle());
		assertTrue(title[0].contains("(Trial Delay: "), "the window answers only once the download is done: " + title[0]);
		idle();
		assertDownloaded("alice", "a1.jpg", "a2.mp4", "a3.jpg");
		assertTrue(frame().getTitle().endsWith("(Ready)"));
	}

	@Test
	void privateAndMissingProfilesBringTheirMessages() throws Exception
	{
		start();
		type("bob");
		click(Main.window.download);
		assertEquals("Sorry That User Is Private!", answer("OK", null).getMessage());
		type("nobody");
		click(Main.window.download);
		assertTrue(answer("OK", null).getMessage().toString().startsWith("Sorry That Page Doesn't Exist!"));
		idle();
		// Neither profile was downloaded, so no Downloads folder was made.
		assertFalse(Files.exists(Path.of("Downloads")));
	}

	@Test
	void trialDownloadsOneProfileByDateOnly() throws Exception
	{
		start();
		type("alice carol");
		click(Main.window.download);
		assertTrue(answer("OK", null).getMessage().toString().contains("multiple links can't be downloaded"));
		type("");
		click(Main.window.download);
		idle();
		assertFalse(Files.exists(Path.of("Downloads")));
		// Each sort label is refused with a dialog; the carol download after it still comes out by
		// date, c1 then c2.
		for(JLabel sort: new JLabel[] {Main.window.likes, Main.window.comments})
		{
			click(sort);
			assertTrue(answer("OK", null).getMessage().toString().contains("will only be downloaded by date"));
		}
		type("carol");
		click(Main.window.download);
		idle();
		assertDownloaded("carol", "c1.jpg", "c2.jpg");
	}

	@Test
	void buyShowsTheIdAndTheShopAndRefusesWrongCodes() throws Exception
	{
		start();
		List<String> cards = new ArrayList<String>();
		// Each hardware address becomes upper-case hex pairs joined by '-', e.g. bytes 0A 1B give
		// "0A-1B", the form the Buy dialog's id must match.
		for(NetworkInterface card: Collections.list(NetworkInterface.getNetworkInterfaces()))
			if(card.getHardwareAddress() != null) cards.add(HexFormat.ofDelimiter("-").withUpperCase().formatHex(card.getHardwareAddress()));
		// A wrong and an empty code take the same four dialogs and the shop page in Chromium, and
		// neither leaves a key file.
		for(String code: new String[] {"wrong", ""})
		{
			click(Main.window.buy);
			String id = (String) answer("OK", null).getInitialSelectionValue();
			assertTrue(cards.contains(id), id + " is no network card's address: " + cards);
			assertTrue(answer("OK", code).getMessage().toString().contains("validation code"));
			assertTrue(chromium.getPageSource().contains("No purchase can be made here"));
			assertTrue(answer("OK", null).getMessage().toString().startsWith("Key incorrect"));
		}
		idle();
		assertTrue(frame().getTitle().startsWith("[Trial] "));
		assertFalse(Files.exists(Path.of("DONT_DELETE.txt")));
	}

	@Test
	void startUpTellsAWrongKeyAndStaysInTheTrial() throws Exception
	{
		// A key file already present at start-up holds a wrong key, and the start-up notice
		// reports it.
		Files.writeString(Path.of("DONT_DELETE.txt"), "wrong\n");
		assertTrue(start().contains("your key is incorrect"));
		assertTrue(frame().getTitle().startsWith("[Trial] "));
		frame().dispose();
		Files.delete(Path.of("DONT_DELETE.txt"));
		assertTrue(start().startsWith("Welcome"));
		assertTrue(frame().getTitle().startsWith("[Trial] "));
	}

	@Test
	void imageDataSortsMostFirst()
	{
		// a and c tie at 3; since Collections.sort is stable, the expected b, a, c, d shows ties
		// keep their list order behind the larger counts.
		List<ImageData> images = new ArrayList<ImageData>(List.of(new ImageData("a", 3), new ImageData("b", 9), new ImageData("c", 3), new ImageData("d", 1)));
		Collections.sort(images);
		assertEquals(List.of("b", "a", "c", "d"), images.stream().map(image -> image.url).toList());
	}

	//Starts Main.main as the program does and answers its notice; Cancel at the browser choice ends main(), and the
	//window is opened with the test's Chromium. Returns the notice.
	static String start() throws Exception
	{
		// main() runs on its own thread because it waits on dialogs that this thread has to
		// answer; its exceptions are dropped.
		Thread main = new Thread(() ->
		{
			try
			{
				Main.main(new String[0]);
			}
			catch(Exception e) {}
		});
		main.start();
		String notice = answer("OK", null).getMessage().toString();
		answer("Cancel", null);
		main.join();
		// Set before the window is built, so the window's downloads use the test's Chromium.
		Main.driver = chromium;
		EventQueue.invokeAndWait(() ->
		{
			Main.window = new Main();
			frame().setVisible(true);
		});
		return notice;
	}

	//Waits for a dialog, types the text if one is given, presses the button and returns the dialog's pane
	static JOptionPane answer(String button, String text) throws Exception
	{
		// Scans every window for up to 600 rounds 100 ms apart, about 60 seconds, and takes the
		// first showing JDialog that holds a JOptionPane.
		for(int i = 0; i < 600; i++, Thread.sleep(100))
			for(Window window: Window.getWindows())
				if(window instanceof JDialog && window.isShowing() && !all(window, JOptionPane.class).isEmpty())
				{
					JOptionPane pane = all(window, JOptionPane.class).get(0);
					// Text and click happen on the event thread; get() throws if no button carries
					// that label.
					EventQueue.invokeAndWait(() ->
					{
						if(text != null) all(pane, JTextField.class).get(0).setText(text);
						all(pane, JButton.class).stream().filter(b -> b.getText().equals(button)).findFirst().get().doClick();
					});
					return pane;
				}
		throw new AssertionError("No dialog opened");
	}

	/**
	 * Depth-first over the component tree, in child order, so get(0) in callers takes the first
	 * match in that order, nested ones included.
	 */
	static <T> List<T> all(Container container, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for(Component component: container.getComponents())
		{
			if(type.isInstance(component)) found.add(type.cast(component));
			if(component instanceof Container) found.addAll(all((Container) component, type));
		}
		return found;
	}

	static JFrame frame()
	{
		// The frame is found as the window that holds the download label.
		return (JFrame) SwingUtilities.getWindowAncestor(Main.window.download);
	}

	static void type(String text) throws Exception
	{
		EventQueue.invokeAndWait(() -> all(frame(), JTextField.class).get(0).setText(text));
	}

	static void click(JLabel label)
	{
		// Posts a button-1 press and release at (5,5) without waiting for them to be handled; the
		// caller waits through idle() or answer().
		for(int id: new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(label, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
	}

	//Waits until the window, and then the downloads it started, have handled all that they were given
	static void idle() throws Exception
	{
		// An empty task on the event thread runs after the clicks posted before it; then an empty
		// task on Main.worker returns only after the tasks queued ahead of it.
		EventQueue.invokeAndWait(() -> {});
		Main.worker.submit(() -> {}).get();
	}

	static void assertDownloaded(String name, String... files) throws Exception
	{
		Path folder = Path.of("Downloads", name);
		// The i-th listed file must be saved as number i+1: for alice, a2.mp4 at i=1 goes to
		// Videos/2.mp4, a1.jpg and a3.jpg to 1.jpg and 3.jpg.
		for(int i = 0; i < files.length; i++)
			assertArrayEquals(Files.readAllBytes(profiles.resolve(name).resolve(files[i])),
					Files.readAllBytes(files[i].endsWith(".mp4") ? folder.resolve("Videos/" + (i + 1) + ".mp4") : folder.resolve((i + 1) + ".jpg")));
		try(Stream<Path> saved = Files.walk(folder))
		{
			// Counting every regular file below the folder catches extra saves, such as a second
			// copy of a repeated post.
			assertEquals(files.length, saved.filter(Files::isRegularFile).count());
		}
	}

	static void profile(String name, String... posts) throws Exception
	{
		Files.createDirectories(profiles.resolve(name));
		Files.write(profiles.resolve(name).resolve("posts.txt"), List.of(posts));
		for(String post: posts)
			Files.writeString(profiles.resolve(name).resolve(post.split(" ")[0]), "the bytes of " + name + "'s " + post);
	}

	static void delete(Path path) throws Exception
	{
		if(!Files.exists(path)) return;
		try(Stream<Path> paths = Files.walk(path))
		{
			// Reverse path order puts children before their parents, so each folder is empty when
			// it is deleted.
			for(Path p: paths.sorted(Comparator.reverseOrder()).toList())
				Files.delete(p);
		}
	}
}
