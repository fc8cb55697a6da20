/*
 * Scans a media presentation description with a pull parser for the first Marlin content id nested
 * under Period, AdaptationSet, ContentProtection and MarlinContentIds, and stores it in
 * aContentId. A document whose first element is not MPD sets outMessage instead. Parse errors are
 * logged and recorded as FailureProcessing. A valid document without such an id leaves both fields
 * unset and records no error.
 */
package de.evlator.player_library.net.http;

import de.evlator.player_library.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TaskRequestMovieMPD extends HttpClientTask
{
	public String aContentId;
	public String outMessage;

	@Override
	public void onProcess(final InputStream is) throws IOException
	{
		try
		{
			// The factory is left non-namespace-aware, so getName returns prefixed names and the
			// mas: prefix must match literally.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, "UTF-8");

			int event = parser.next();
			if ((event == XmlPullParser.START_TAG) && "MPD".equals(parser.getName()))
			{
				do
				{
					// Period?
					parser.next();
					if (isStartTag(parser, "Period"))
					{
						// Each loop advances one event at a time until its own element's end tag.
						// The next level is therefore found at any depth inside it, and later
						// siblings are still scanned after an inner loop ends.
						do
						{
							// AdaptationSet?
							parser.next();
							if (isStartTag(parser, "AdaptationSet"))
							{
								do
								{
									// ContentProtection?
									parser.next();
									if (isStartTag(parser, "ContentProtection"))
									{
										do
										{
											// MarlinContentIds?
											parser.next();
											if (isStartTag(parser, "mas:MarlinContentIds"))
											{
												do
												{
													// MarlinContentId?
													parser.next();
													if (isStartTag(parser, "mas:MarlinContentId"))
													{
														do
														{
															// characters
															parser.next();
															// Start and end tags have null text, so the first
															// text event inside MarlinContentId is taken as the
															// id.
															if (parser.getText() != null && !parser.getText().isEmpty())
															{
																aContentId = parser.getText();
																return;
															}
														}
														while (!isEndTag(parser, "mas:MarlinContentId"));
													}
												}
												while (!isEndTag(parser, "mas:MarlinContentIds"));
											}
										}
										while (!isEndTag(parser, "ContentProtection"));
									}
								}
								while (!isEndTag(parser, "AdaptationSet"));
							}
						}
						while (!isEndTag(parser, "Period"));
					}
				}
				while (!isEndTag(parser, "MPD"));
			}
			else
			{
				outMessage = "Error reading MPD-File, inputStream does not contain a valid media presentation description";
			}
		}
		catch (final Exception e)
		{
			Log.e(this, e);
			setErrorState(HttpClientTaskState.FailureProcessing);
		}
	}

	private boolean isStartTag(final XmlPullParser parser, final String tag) throws XmlPullParserException
	{
		return parser.getEventType() == XmlPullParser.START_TAG && tag.equals(parser.getName());
	}

	private boolean isEndTag(final XmlPullParser parser, final String tag) throws XmlPullParserException
	{
		return parser.getEventType() == XmlPullParser.END_TAG && tag.equals(parser.getName());
	}
}
