package symeto.planner.mspmpp;

import java.io.EOFException;
import java.io.IOException;

import symeto.planner.msppoi.DirectoryEntry;
import symeto.planner.msppoi.DocumentInputStream;

/**
Lecture séquentielle d'un document avec suivi de l'offset courant
 */


public class DocumentReader {

		/** Constructor
		@param  dir   directory containing the document
		@param  name  document name
		 */
		public DocumentReader ( DirectoryEntry dir, String name ) throws IOException
			{
			is=new DocumentInputStream ( dir.getEntry ( name ) );
			currentOffset = 0;
			}

		/** Retrieve the remaining size of the document
		@return size remaining
		@throws IOException
		 */
		protected final int available () throws IOException
			{
			// Before any read this is the full document size, which the readers use as the block
			// length.
			return is.available ();
			}

		/** Read a single unsigned byte from the stream.
		@return unsigned byte value
		 * @throws IOException si le nombre d'octets lus n'est pas celui attendu
		 * @throws IndexOutOfBoundsException   par ReaderUtils.getByte
		 */
		protected int readByte () throws IOException, IndexOutOfBoundsException {
			final byte [ ] buffer=new byte [ 1 ];
			if ( is.read ( buffer )!=1 )
				{
				// Integer.MAX_VALUE after a short read makes any later goToOffset take the rewind
				// branch, so the position is rebuilt from the document start.
				currentOffset=Integer.MAX_VALUE;
				throw new EOFException ();
				}
			currentOffset++;
			return ReaderUtils.getByte (buffer,0);
			}

	/** Read a 16 bit unsigned value from the stream.
	@return unsigned 16 bit value
	* @throws IOException si le nombre d'octets lus n'est pas celui attendu
	* @throws IndexOutOfBoundsException si offset non admis
	*/
		protected int readUShort () throws IOException, IndexOutOfBoundsException {
			final byte [ ] buffer=new byte [ 2 ];
			if ( is.read ( buffer )!=2 )
				{
				currentOffset=Integer.MAX_VALUE;
				throw new EOFException ();
				}
			currentOffset+=2;
			return ReaderUtils.getShort (buffer, 0);
			}

	/**
	Read a 32 bit value from the stream.
	@return 32 bit value
	 * @throws IOException si le nombre d'octets lus n'est pas celui attendu
	 * @throws IndexOutOfBoundsException
	 */
		protected int readInt () throws IOException, IndexOutOfBoundsException {
			final byte [ ] buffer=new byte [ 4 ];
			if ( is.read ( buffer )!=4 )
				{
				currentOffset=Integer.MAX_VALUE;
				throw new EOFException ();
				}
			currentOffset+=4;
			return ReaderUtils.getInt (buffer,0);
			}


	protected byte [ ] readByteArray ( int numberOfBytes ) throws IOException, IndexOutOfBoundsException
		{
		final byte [ ] buffer=new byte [ numberOfBytes ];
		if ( is.read ( buffer )!=numberOfBytes )
			{
			currentOffset=Integer.MAX_VALUE;
			throw new EOFException ();
			}
		currentOffset+=numberOfBytes;
		return buffer;
		}



	/** Saute numberOfBytes octets en répétant InputStream.skip jusqu'à ce qu'il n'en reste plus
	@param numberOfBytes bytes to skip
	 * @throws IOException en cas de problème de lecture
	 * @throws IndexOutOfBoundsException
	 */
		public void skip ( int numberOfBytes ) throws IOException, IndexOutOfBoundsException {
			int numberOfBytesLeft=numberOfBytes;
			while ( numberOfBytesLeft>0 ) {
				// InputStream.skip may skip fewer bytes than asked, hence the loop.
				numberOfBytesLeft-=is.skip ( numberOfBytesLeft );
				}
			currentOffset+=numberOfBytes;
			}

	/**Move the stream  to the required offset.
	@param newOffset new offset
	* @throws IOException en cas de problème de lecture
	* @throws IndexOutOfBoundsException si offset non admis
	*/
		protected void goToOffset ( int newOffset ) throws IOException, IndexOutOfBoundsException {

			if ( newOffset==currentOffset ) {
				return;
				}

			if ( newOffset>currentOffset ) {
				skip ( newOffset-currentOffset );
				}
			else {
				// Moving backward relies on reset returning to the document start, since newOffset
				// is then skipped from there.
				is.reset ();
				skip ( newOffset );
				}

			currentOffset = newOffset;
			}



	/**
	closes the stream and release any system resources associated with it */
		protected final void close () throws IOException
			{
			is.close ();
			}


	/**
	 * Vérifie le nombre magique de l'en-tête, 0 étant aussi accepté
	 * @throws java.io.IOException new IOException ( "Bad magic number" )
	 * @throws java.lang.IndexOutOfBoundsException
	 *
	 */
		protected void checkMagic () throws IOException, IndexOutOfBoundsException {
			int magic_number=readInt ();
			// Only this header value or 0 is accepted.
			if ( magic_number!=(-86004294)&&magic_number!=0 ) {
				throw new IOException ( "Bad magic number" );
				}
			}


		private final DocumentInputStream is;

		/**  This is the absolute offset in the stream */
		private int currentOffset;

	}  //Classe DocumentReader
