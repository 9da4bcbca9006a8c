/*
 * Reads a line-based text map file from the game's internal files and, during construction, turns
 * it into render meshes and into Box2D bodies, fixtures and joints in the given World. A header
 * gives the map bounds and a texture list, and those textures are loaded into textureCache before
 * any record that names them. Records then come in sections whose flags never reset: mesh tiles
 * first, then terrain collisions, then entities, then circular sensors, so a section marker is
 * only recognised while no later section has started. Physics objects are registered through
 * BodyRegistry, and later records find earlier bodies there by a ">"-prefixed name; map units are
 * scaled by 0.01 for physics and angles converted from degrees to radians. After loading, move
 * shifts a view offset within the map's vertical bounds.
 */
package com.taltavik.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.MassData;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.MotorJoint;
import com.taltavik.cache.Logger;
import com.taltavik.cache.MapWrapper;
import com.taltavik.cache.ObjectList;
import com.taltavik.cache.SpriteTexture;
import com.taltavik.levels.GamePlayView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Holds the parsed bounds, loaded textures and render tiles plus a view offset; physics objects go
 * into the World and BodyRegistry rather than into fields here.
 */
public final class MapLoader {
	// map units to physics units
	private static final float STAGE_SCALE = 0.01F;
	/**
	 * Multiplies degrees to get radians: a 90 degree map angle becomes about 1.5708.
	 */
	private static final float DEG_TO_RAD = 0.017453292F;
	
	/**
	 * View offset in map units, starting at zero and changed here only by move.
	 */
	public float posX;
	public float posY;
	public float posZ;
	/**
	 * Corners read from the first map line; move uses only their posY values to clamp the view.
	 */
	public Vec3 topLeft;
	public Vec3 bottomRight;
	/**
	 * Texture name to SpriteTexture, filled from the header before any record is parsed; records
	 * look textures up by the same name as written there.
	 */
	public MapWrapper textureCache = new MapWrapper();
	/**
	 * MeshData for each record read before the first section marker, in file order.
	 */
	public ObjectList tiles = new ObjectList();
	
	/**
	 * The MapLoader will load the contents of a map, i.e. all bodies & sensors & joints etc thru this
	 */
	public MapLoader(String fileName,World world) throws IOException {
		// Everything is parsed and added to the world before the constructor returns; a read error
		// or a malformed line ends construction with an exception.
		load(fileName,world); 
	}
	
	private void load(String fileName,World world) throws IOException {
		// Internal file handles take relative paths, so a leading slash is removed: "/maps/a.map"
		// becomes "maps/a.map".
		if(fileName.startsWith("/")) {
			fileName = fileName.substring(1);
		}
		InputStream inputStream = Gdx.files.internal(fileName).read();
		InputStreamReader streamReader = new InputStreamReader(inputStream);
		BufferedReader in = new BufferedReader(streamReader);
		
		////////////////////////////////////
		//Map Properties
		String mapPropertiesLayer = extractBetween(readLine(in),"dimension: ","\n");
		// The header is "dimension: x1,y1,x2,y2"; the first pair becomes topLeft and the second
		// bottomRight, so "0,0,2000,1000" gives (0,0) and (2000,1000).
		String[] dimensionCoordinates = GeometryUtils.split(mapPropertiesLayer,",");
		float dimensionX = Float.parseFloat(dimensionCoordinates[0]);
		float dimensionY = Float.parseFloat(dimensionCoordinates[1]);
		topLeft = new Vec3(dimensionX,dimensionY);
		
		dimensionX = Float.parseFloat(dimensionCoordinates[2]);
		dimensionY = Float.parseFloat(dimensionCoordinates[3]);
		bottomRight = new Vec3(dimensionX,dimensionY);
		
		// The line after the dimensions is skipped without being checked.
		readLine(in);
		Logger.log("Map Dimensions: dimensionTopLeft = " + topLeft.toString() + ", dimensionsBottomRight = " + bottomRight.toString(), (short) 1);
		////////////////////////////////////
		
		String texturesNeeded = readLine(in);
		// Textures are loaded before the record loop because tiles and textured bodies read
		// textureCache as they are built.
		loadTextures(texturesNeeded);
		
		////////////////////////////////////
		readLine(in);
		// Two more header lines are skipped, so records begin on the sixth line of the file.
		readLine(in);
		////////////////////////////////////
		
		////////////////////////////////////
		boolean inCollisions = false;
		boolean inEntities = false;
		boolean inSensors = false;
		String line = null, string;
		// Each pass reads a record's first line; the branch it takes then reads the rest of that
		// record itself, so every record must have the lines its branch expects.
		while ((line=readLine(in))!=null){
			// readLine appends a newline, so trimming is what lets blank separator lines be
			// recognised and skipped.
			if(line.trim().equals("")) continue;
			if(inSensors) {
				// Sensor records are four lines: name, "position: (x,y,z)", "radius: r" and
				// attributes. Each becomes a static body at the scaled position with one circle
				// sensor fixture, so radius 40 at (300,500) gives radius 0.4 at (3,5).
				String sensorName = line.trim();
				string = readLine(in);
				float sensorPosition[] = parseFloat3(extractBetween(string,"position: (",")"));
				string = readLine(in);
				float sensorRadius = Float.parseFloat(extractBetween(string,"radius: ","\n")); 
				MapWrapper sensorAttributes = parseAttributes(readLine(in)); 
					
				Vector2 bodyLocation = new Vector2(sensorPosition[0],sensorPosition[1]);
					
				Body collisionBody = BodyRegistry.createBody(world, sensorName, BodyType.StaticBody, 0f, 0f, 0f, false, false, false, Vector2.Zero, 0f, GeometryUtils.scale(bodyLocation, STAGE_SCALE), "sensors", sensorAttributes);
					
				// Sensor filter keys use underscores and fall back to category 1, mask 65535 (all
				// 16 bits) and group 0 when absent.
				int catBits = sensorAttributes.get("filter_categoryBits") == null?1:Integer.parseInt((String)sensorAttributes.get("filter_categoryBits"));
				int maskBits = sensorAttributes.get("filter_maskBits") == null?65535:Integer.parseInt((String)sensorAttributes.get("filter_maskBits"));
				int groupIndex = sensorAttributes.get("filter_groupIndex") == null?0:Integer.parseInt((String)sensorAttributes.get("filter_groupIndex"));
				BodyRegistry.addCircleFixture(collisionBody, sensorName, Vector2.Zero, STAGE_SCALE*sensorRadius, 0.0f, catBits, maskBits, groupIndex, 0f, 0f,true , new MassData(), "sensors", sensorAttributes);
				continue;
			} else if(line.trim().equals("SENSORS==>")) {
				inSensors=true;
				continue;
			} else if(inEntities) {
				// Entity records start with a name, a position line and attributes; entityType
				// then selects the work, and physicsBody and physicsImage records read further
				// lines of their own.
				String entity = line.trim();
				string = readLine(in);
				float entityPosition[] = parseFloat3(extractBetween(string,"position: (",")"));
				//Parse the entity
				MapWrapper entityAttributes = parseAttributes(readLine(in));
				if(entity.contains("clear") || entity.contains("bike")) {
					// Names containing "clear" or "bike" lose everything from the first dot, so
					// "bike.2" is handled as "bike", which also lets the gameObject branch below
					// match it.
					if(entity.indexOf(".")!=-1) entity = entity.substring(0, entity.indexOf("."));
				}
				Logger.log("creating...."+entity, (short) 1);
				// entityType is required: without it the cast value is null and calling equals on
				// it throws a NullPointerException.
				if(((String)entityAttributes.get("entityType")).equals("physicsBody")) {
					createPhysicsBody(world,entity, entityPosition, entityAttributes, in);
				} else if(((String)entityAttributes.get("entityType")).equals("physicsJoint")) {
					String jointType = (String)(entityAttributes.get("jointType"));
					// Joints look up bodies by ">" plus the name, so both bodies must appear
					// earlier in the ENTITIES section. Anchors are given in map units:
					// worldAnchorA "250,100" scales to (2.5, 1.0) before bodyA.getPosition() is subtracted.
					Body bodyA = BodyRegistry.bodies.get(">"+(String)(entityAttributes.get("bodyA")));
					Body bodyB = BodyRegistry.bodies.get(">"+(String)(entityAttributes.get("bodyB")));
					// Anchors are parsed for every joint type, including motor whose call does not
					// use them, so each joint record needs worldAnchorA and worldAnchorB written
					// as "x,y".
					float worldAnchorA1 = Float.parseFloat(GeometryUtils.split((String)(entityAttributes.get("worldAnchorA")), ",")[0]),worldAnchorA2 = Float.parseFloat(GeometryUtils.split((String)(entityAttributes.get("worldAnchorA")), ",")[1]);
					Vector2 localAnchorA = GeometryUtils.subtract(GeometryUtils.scale(new Vector2(worldAnchorA1,worldAnchorA2),STAGE_SCALE),bodyA.getPosition());
					float worldAnchorB1 = Float.parseFloat(GeometryUtils.split((String)(entityAttributes.get("worldAnchorB")), ",")[0]),worldAnchorB2 = Float.parseFloat(GeometryUtils.split((String)(entityAttributes.get("worldAnchorB")), ",")[1]);
					Vector2 localAnchorB = GeometryUtils.subtract(GeometryUtils.scale(new Vector2(worldAnchorB1,worldAnchorB2),STAGE_SCALE),bodyB.getPosition());
					boolean collideConnected = Boolean.parseBoolean((String)(entityAttributes.get("collideConnected")));
					
					// Each type is checked on its own, so an unknown jointType creates nothing.
					// For revolute joints every limit, the motor speed and the reference angle are
					// converted from degrees, so an upperLimit of 45 becomes about 0.785.
					if(jointType.equals("revolute")) {
						boolean enableLimit = Boolean.parseBoolean((String)(entityAttributes.get("enableLimit")));
						boolean enableMotor = Boolean.parseBoolean((String)(entityAttributes.get("enableMotor")));
						float jointSpeed = Float.parseFloat((String)(entityAttributes.get("jointSpeed")));
						float lowerLimit = Float.parseFloat((String)(entityAttributes.get("lowerLimit")));
						float maxMotorTorque = Float.parseFloat((String)(entityAttributes.get("maxMotorTorque")));
						float motorSpeed = Float.parseFloat((String)(entityAttributes.get("motorSpeed")));
						float refAngle = Float.parseFloat((String)(entityAttributes.get("refAngle")));
						float upperLimit = Float.parseFloat((String)(entityAttributes.get("upperLimit")));
						BodyRegistry.createJoint(world, entity, bodyA, bodyB, localAnchorA, localAnchorB, collideConnected, enableLimit, enableMotor, lowerLimit*DEG_TO_RAD, maxMotorTorque, motorSpeed*DEG_TO_RAD, refAngle*DEG_TO_RAD, upperLimit*DEG_TO_RAD,"", entityAttributes);
					} if(jointType.equals("distance")) {
						float dampingRatio = Float.parseFloat((String)(entityAttributes.get("dampingRatio")));
						float frequency = Float.parseFloat((String)(entityAttributes.get("frequency")));
						// Length is in map units and is scaled like positions, so 150 becomes 1.5.
						float length = Float.parseFloat((String)(entityAttributes.get("length")));
						
						BodyRegistry.createJoint(world, entity, bodyA, bodyB, localAnchorA, localAnchorB, collideConnected, dampingRatio, frequency, length*STAGE_SCALE,"", entityAttributes);
					} if(jointType.equals("prismatic")) {
						boolean enableLimit = Boolean.parseBoolean((String)(entityAttributes.get("enableLimit")));
						boolean enableMotor = Boolean.parseBoolean((String)(entityAttributes.get("enableMotor")));
						// Only refAngle is converted to radians here; the limits, maxMotorForce
						// and motorSpeed go to the joint as read.
						float lowerLimit = Float.parseFloat((String)(entityAttributes.get("lowerLimit")));
						float maxMotorForce = Float.parseFloat((String)(entityAttributes.get("maxMotorForce")));
						float motorSpeed = Float.parseFloat((String)(entityAttributes.get("motorSpeed")));
						float refAngle = Float.parseFloat((String)(entityAttributes.get("refAngle")));
						float upperLimit = Float.parseFloat((String)(entityAttributes.get("upperLimit")));
						// The axis is passed as read, with no scaling, from a "x,y" value.
						float localAxisA1 = Float.parseFloat(GeometryUtils.split((String)(entityAttributes.get("localAxisA")), ",")[0]),localAxisA2   = Float.parseFloat(GeometryUtils.split((String)(entityAttributes.get("localAxisA")), ",")[1]);
						Vector2 localAxisA = new Vector2(localAxisA1,localAxisA2);
						BodyRegistry.createJoint(world, entity, bodyA, bodyB, localAnchorA, localAnchorB, localAxisA, collideConnected, enableLimit, enableMotor, lowerLimit, maxMotorForce, motorSpeed, refAngle*DEG_TO_RAD, upperLimit,"", entityAttributes);
					} if(jointType.equals("wheel")) {
						boolean enableMotor = Boolean.parseBoolean((String)(entityAttributes.get("enableMotor")));
						float maxMotorTorque = Float.parseFloat((String)(entityAttributes.get("maxMotorTorque")));
						// For wheel joints only motorSpeed is converted to radians; the spring
						// values and torque pass as read.
						float motorSpeed = Float.parseFloat((String)(entityAttributes.get("motorSpeed")));
						float springDampingRatio = Float.parseFloat((String)(entityAttributes.get("springDampingRatio")));
						float springFrequency = Float.parseFloat((String)(entityAttributes.get("springFrequency")));
						float localAxisA1 = Float.parseFloat(GeometryUtils.split((String)(entityAttributes.get("localAxisA")), ",")[0]),localAxisA2   = Float.parseFloat(GeometryUtils.split((String)(entityAttributes.get("localAxisA")), ",")[1]);
						Vector2 localAxisA = new Vector2(localAxisA1,localAxisA2);
						BodyRegistry.createJoint(world, entity, bodyA, bodyB, localAnchorA, localAnchorB, localAxisA, collideConnected, enableMotor, maxMotorTorque, motorSpeed*DEG_TO_RAD, springDampingRatio, springFrequency,"", entityAttributes);
					} if(jointType.equals("rope")) {
						// The key is the lower-case "maxlength", and the value is scaled from map
						// units like other lengths.
						float maxLength = Float.parseFloat((String)(entityAttributes.get("maxlength")));
						BodyRegistry.createJoint(world, entity, bodyA, bodyB, localAnchorA, localAnchorB, collideConnected, maxLength*STAGE_SCALE,"", entityAttributes);
					} if(jointType.equals("motor")) {
						float maxForce = Float.parseFloat((String)(entityAttributes.get("maxForce")));
						float maxTorque = Float.parseFloat((String)(entityAttributes.get("maxTorque")));
						// The created joint is cast to MotorJoint so its correction factor can be
						// set after creation.
						float correctionFactor = Float.parseFloat((String)(entityAttributes.get("correctionFactor")));
						((MotorJoint)BodyRegistry.createJoint(world, entity, bodyA, bodyB, collideConnected, maxForce, maxTorque,"", entityAttributes)).setCorrectionFactor(correctionFactor);
					} if(jointType.equals("weld")) {
						float dampingRatio = Float.parseFloat((String)(entityAttributes.get("dampingRatio")));
						float frequency = Float.parseFloat((String)(entityAttributes.get("frequency")));
						// Weld refAngle is read in degrees; frequency and dampingRatio pass as
						// read.
						float refAngle = Float.parseFloat((String)(entityAttributes.get("refAngle")));
						BodyRegistry.createWeldJoint(world, entity, bodyA, bodyB, localAnchorA, localAnchorB, collideConnected,refAngle*DEG_TO_RAD, dampingRatio, frequency,"", entityAttributes);
					} if(jointType.equals("friction")) {
						float maxForce = Float.parseFloat((String)(entityAttributes.get("maxForce")));
						float maxTorque = Float.parseFloat((String)(entityAttributes.get("maxTorque")));
						BodyRegistry.createJoint(world, entity, bodyA, bodyB, localAnchorA, localAnchorB, collideConnected, maxForce, maxTorque,"", entityAttributes);
					}
				} else if(((String)entityAttributes.get("entityType")).equals("physicsImage")) {
					createPhysicsImage(world,entityPosition, entityAttributes, in);
				} else if(((String)entityAttributes.get("entityType")).equals("gameObject")) {
					// Only an entity named "bike" is built, from the bike.json description, with
					// the record's position passed unscaled.
					if(entity.equals("bike")) {
						BodyRegistry.createGameObject(world, "/bike.json", entityPosition[0], entityPosition[1]);
					}
				}
				continue;
			} else if(line.trim().equals("ENTITIES==>")) {
				inEntities=true;
				continue;
			} else if(inCollisions) {
				// Collision records are six lines: name, position, dimension, vertices, edges and
				// attributes; the vertex list and the index pairs from edges go to
				// createTerrainEdges.
				String collisionClassName = line.trim();
				//Parse the ground vertices
				string = readLine(in);
				float collisionClassPosition[] = parseFloat3(extractBetween(string,"position: (",")"));
				string = readLine(in);
				float collisionClassDimension[] = parseFloat3(extractBetween(string,"dimension: (",")"));
				string = readLine(in);
				// A list such as "vertices: (0,0),(100,0)" is cut between "vertices: (" and ")\n"
				// to "0,0),(100,0" and split on "),(" into one "x,y" string per point.
				String[] edges = GeometryUtils.split(extractBetween(string,"vertices: (",")\n"),"),(");

				Vector2[] vertices = parseVector2s(edges);
				string = readLine(in);
				edges = GeometryUtils.split(extractBetween(string,"edges: (",")\n"),"),(");
					
				Vector2[] edgeVertices = parseVector2s(edges);
					
				MapWrapper collisionGroundAttributes = parseAttributes(readLine(in));
					
				createTerrainEdges(world,collisionClassName, collisionClassPosition, vertices, edgeVertices, collisionGroundAttributes);
				
				continue;
			} else if(line.trim().equals("COLLISIONS==>")) {
				inCollisions=true;
			} else {

				// Any other line before the first section marker names a mesh tile; the name
				// itself is not kept. The next seven lines give position, dimension, 3D vertices,
				// triangle indices, uvs, texture name and attributes.
				string = readLine(in);
				float bodyPosition[] = parseFloat3(extractBetween(string,"position: (",")"));
				//Parse the body BB
				string = readLine(in);
				float bodyDimension[] = parseFloat3(extractBetween(string,"dimension: (",")"));
				string = readLine(in);
				Vector3[] vertices = parseVector3s(GeometryUtils.split(extractBetween(string,"vertices: (",")\n"),"),("));
				string = readLine(in);
				String[] triangleIndices = GeometryUtils.split(extractBetween(string,"triangles: ","\n"),",");
				int[] triangles = parseInts(triangleIndices);
				string = readLine(in);
				String[] uvs = GeometryUtils.split(extractBetween(string,"uvs: (",")\n"),"),(");
				Vector2[] textureCoordinates = parseVector2s(uvs);
				
				string = readLine(in);
				String texture = extractBetween(string,"texture: ","\n");
				
				MapWrapper meshAttributes = parseAttributes(readLine(in));
				
				// The texture name must match a header entry; the tile keeps whatever textureCache
				// returns for it.
				SpriteTexture atlasRegion = (SpriteTexture)textureCache.get(texture);
				MeshData mesh = new MeshData(bodyPosition, bodyDimension, vertices, triangles, textureCoordinates, atlasRegion, meshAttributes);
				tiles.add(mesh);
			}
		}
		in.close();
	}
	
	/**
	 * Moves the map view by the given offset
	 */
	public final void move(float x,float y) {
		posX += x;
		posY += y;
		posZ += 0f;
		//clamp the view to the map's vertical bounds
		if( posY < topLeft.posY && !GamePlayView.instance.running && !GamePlayView.instance.zoomed) {
			// The top clamp applies only while GamePlayView is neither running nor zoomed;
			// otherwise posY may go above topLeft.posY.
			posY = topLeft.posY;
		}
		// The bottom clamp always applies: with bottomRight.posY 1000 and Game.height 480, a posY
		// of 600 becomes 520, keeping the view's lower edge at the map's bottom.
		if(posY + Game.height > bottomRight.posY) {
			posY = bottomRight.posY - Game.height;
		}
	}
	
	/**
	 * All terrain records share one static body, created at the origin the first time and found
	 * again under ">ground" afterwards. Each pair in edgeVertices holds two vertex indices stored
	 * as floats: for terrain position (100,200), pair (0,1) and vertices (0,0) and (50,0), the
	 * edge runs from (1,2) to (1.5,2) after scaling.
	 */
	private static void createTerrainEdges(World world,String name, float terrainPosition[], Vector2 vertices[], Vector2 edgeVertices[], MapWrapper attributes) {
		Body collisionBody = BodyRegistry.bodies.get(">ground");
		if(collisionBody == null)
			collisionBody = BodyRegistry.createBody(world,"ground", BodyType.StaticBody, 0f, 0f, 0f, false, false, false, Vector2.Zero, 0f, Vector2.Zero, "", null);
		Vector2 positionVec = new Vector2(terrainPosition[0], terrainPosition[1]);
		for(int i=0;i<edgeVertices.length;i++) {
			// Fixtures are named after the record plus ">edge" and the pair index, and use fixed
			// values rather than any read from the record: density 1, filter 1/65535/0, friction
			// 1, restitution 0, not a sensor.
			BodyRegistry.addEdgeFixture(collisionBody, name+">edge"+i, GeometryUtils.scale(GeometryUtils.add(positionVec, vertices[(int) edgeVertices[i].x]), STAGE_SCALE), GeometryUtils.scale(GeometryUtils.add(positionVec, vertices[(int) edgeVertices[i].y]), STAGE_SCALE), 1f, 1, 65535, 0, 1f, 0f, false, new MassData(), "", attributes);
		}
	}
	
	/**
	 * Builds one body from its attributes, then reads the shape line and, for circles and
	 * polygons, the texture lines from the same reader, so the caller's next read starts after
	 * them. Every attribute parsed here is required; a missing key makes the parse throw.
	 */
	private void createPhysicsBody(World world,String entity,float[] position, MapWrapper entityAttributes, BufferedReader reader) throws IOException {
		
		String bodyType = (String)entityAttributes.get("type");
		// angle and angularVelocity are read in degrees; linearVelocity and the mass data are used
		// as read, without the 0.01 scale.
		float angle = Float.parseFloat((String)entityAttributes.get("angle")) * DEG_TO_RAD;
		float angularDamping = Float.parseFloat((String)entityAttributes.get("angularDamping"));
		float angularVelocity = Float.parseFloat((String)entityAttributes.get("angularVelocity")) * DEG_TO_RAD;
		boolean awake = Boolean.parseBoolean((String)entityAttributes.get("awake"));
		boolean bullet = Boolean.parseBoolean((String)entityAttributes.get("bullet"));
		boolean fixedRotation = Boolean.parseBoolean((String)entityAttributes.get("fixedRotation"));
		float linearVelocity1 = Float.parseFloat(GeometryUtils.split((String)entityAttributes.get("linearVelocity"), ",")[0]),linearVelocity2   = Float.parseFloat(GeometryUtils.split((String)entityAttributes.get("linearVelocity"), ",")[1]);
		Vector2 linearVelocity = new Vector2(linearVelocity1,linearVelocity2);
		float massData_mass = Float.parseFloat((String)entityAttributes.get("massData-mass"));
		float massData_center1 = Float.parseFloat(GeometryUtils.split((String)entityAttributes.get("massData-center"), ",")[0]),massData_center2   = Float.parseFloat(GeometryUtils.split((String)entityAttributes.get("massData-center"), ",")[1]);
		Vector2 massData_center = new Vector2(massData_center1, massData_center2);
		float massData_I = Float.parseFloat((String)entityAttributes.get("massData-I"));
		float linearDamping = Float.parseFloat((String)entityAttributes.get("linearDamping"));
		Vector2 bodyPosition = GeometryUtils.scale(new Vector2(position[0], position[1]), STAGE_SCALE);
		MassData massData = new MassData();
		massData.center.set(massData_center);
		massData.I = massData_I;
		massData.mass = massData_mass;
		// A type of "static" or "kinematic" maps to that body type; any other value makes a
		// dynamic body.
		Body collisionBody = BodyRegistry.createBody(world,entity, bodyType.equals("static")?BodyType.StaticBody:(bodyType.equals("kinematic")?BodyType.KinematicBody:BodyType.DynamicBody), angle, angularDamping, angularVelocity, awake, bullet, fixedRotation, linearVelocity, linearDamping, bodyPosition, "", entityAttributes);
		float density = Float.parseFloat((String)entityAttributes.get("density"));
		// Fixture filter keys here use hyphens, unlike the underscore keys sensors read, and have
		// no defaults.
		int  catBits = Integer.parseInt((String)entityAttributes.get("filter-categoryBits"));
		int maskBits = Integer.parseInt((String)entityAttributes.get("filter-maskBits"));
		int groupIndex = Integer.parseInt((String)entityAttributes.get("filter-groupIndex"));
		float friction = Float.parseFloat((String)entityAttributes.get("friction"));
		float restitution = Float.parseFloat((String)entityAttributes.get("restitution"));
		boolean sensor = Boolean.parseBoolean((String)entityAttributes.get("sensor"));
		// The line after the attributes holds the shape data: "radius: r" for circles and
		// "vertices: (...)" for polygons and edges.
		String str = readLine(reader);
		String shape = (String)entityAttributes.get("shape");
		if(shape.equals("circle")) {
			float radius = Float.parseFloat(extractBetween(str,"radius: ","\n")) * STAGE_SCALE;
			Vector2 circleCenter = Vector2.Zero;
			BodyRegistry.addCircleFixture(collisionBody, entity, circleCenter, radius, density, catBits, maskBits, groupIndex, friction, restitution, sensor, massData, "", entityAttributes);
			// The line after the radius is always consumed; only a line starting with "texture:"
			// adds a sprite.
			str = readLine(reader);
			if(str.startsWith("texture:"))
			{
				// The two triangles 0,1,3 and 2,0,3 cover the quad. uvs holds the unit texture
				// coordinates and vertices the corner positions, as in the polygon branch.
				int[] triangles = new int[] {0,1,3,2,0,3};
				Vector2[] uvs = new Vector2[] {new Vector2(0,1),new Vector2(1,1),new Vector2(0,0),new Vector2(1,0)};
				String texture = extractBetween(str,"texture: ","\n");
				// The quad is the circle's bounding square around the body origin: for radius 0.4
				// the corner (-0.4,-0.4) becomes (-40,40) after the y negation and the in-place
				// scale by 100 back to map units.
				final Vector2[] vertices =new Vector2[] { 
							 new Vector2(circleCenter.x-radius, circleCenter.y-radius), 
							 new Vector2(circleCenter.x+radius, circleCenter.y-radius),
							 new Vector2(circleCenter.x-radius, circleCenter.y+radius), 
							 new Vector2(circleCenter.x+radius, circleCenter.y+radius)  
						}; 
				for(int i=0;i<4;i++) {
					vertices[i].y *= -1;
					vertices[i] = vertices[i].scl(100);
				}
				// opacity defaults to 1 and renderOrder to 0 when absent.
				float opacity = entityAttributes.get("opacity") == null?1:Float.parseFloat((String)entityAttributes.get("opacity"));
				float renderOrder = entityAttributes.get("renderOrder") == null?0:Float.parseFloat((String)entityAttributes.get("renderOrder"));
				SpriteTexture atlasRegion = (SpriteTexture)textureCache.get(texture);
				BodyRegistry.createTexturedBody(world, texture, opacity, renderOrder, 1, 1, 0, collisionBody, Vector2.Zero,null, atlasRegion, 0, false, Color.WHITE, triangles, uvs, vertices, entityAttributes);
			}	
		}else if(shape.equals("polygon")){
			Vector2[] vertices = parseVector2s( GeometryUtils.split(extractBetween(str,"vertices: (",")\n"),"),("));
			// Polygon vertices are body-local map units, scaled to physics units for the fixture.
			for(int i=0;i<vertices.length;i++) vertices[i] = GeometryUtils.scale(vertices[i], STAGE_SCALE);
			BodyRegistry.addPolygonFixture(collisionBody, entity, vertices, density, catBits, maskBits, groupIndex, friction, restitution, sensor, massData, "", entityAttributes);
			// As with circles, the next line is always consumed; a "triangles:" line starts the
			// triangles, uvs and texture lines of a textured mesh.
			str = readLine(reader);
			if(str.startsWith("triangles:"))
			{
				int[] triangles = parseInts( GeometryUtils.split(extractBetween(str,"triangles: ","\n"),","));
				str = readLine(reader);
				Vector2[] uvs = parseVector2s( GeometryUtils.split(extractBetween(str,"uvs: (",")\n"),"),("));
				str = readLine(reader);
				String texture = extractBetween(str,"texture: ","\n");
				// The render mesh reuses these vertices, negating y and scaling by 100 back to map
				// units, so (0.5,0.2) becomes (50,-20).
				for(int i=0;i<vertices.length;i++) {
					vertices[i].y *= -1;
					vertices[i] = GeometryUtils.scale(vertices[i], 100.0F);
				}
				float opacity = entityAttributes.get("opacity") == null?1:Float.parseFloat((String)entityAttributes.get("opacity"));
				float renderOrder = entityAttributes.get("renderOrder") == null?0:Float.parseFloat((String)entityAttributes.get("renderOrder"));
				SpriteTexture atlasRegion = (SpriteTexture)textureCache.get(texture);
				BodyRegistry.createTexturedBody(world, texture, opacity, renderOrder,  1, 1, 0, collisionBody, Vector2.Zero,null, atlasRegion, 0, false, new Color(1,1,1,1), triangles, uvs, vertices, entityAttributes);
			}	
		}else if(shape.equals("edge")) {
			Vector2[] vertices = parseVector2s( GeometryUtils.split(extractBetween(str,"vertices: (",")\n"),"),("));
			for(int i=0;i<vertices.length;i++) vertices[i] = GeometryUtils.scale(vertices[i], STAGE_SCALE);
			// Only the first two listed vertices are used, and no texture lines follow an edge
			// shape.
			BodyRegistry.addEdgeFixture(collisionBody, entity, vertices[0], vertices[1], density, catBits, maskBits, groupIndex, friction, restitution, sensor, massData, "", entityAttributes);
		}
	}
	
	
	/**
	 * Attaches a textured mesh to a body registered earlier under the "body" attribute; the
	 * vertices line is followed by the triangles, uvs and texture lines.
	 */
	private void createPhysicsImage(World world, float[] position, MapWrapper entityAttributes, BufferedReader reader) throws IOException {
		Body collisionBody = BodyRegistry.bodies.get(">"+(String)(entityAttributes.get("body")));
		String str = readLine(reader);
		Vector2[] vertices = parseVector2s( GeometryUtils.split(extractBetween(str,"vertices: (",")\n"),"),("));
		for(int i=0;i<vertices.length;i++) {
			// Vertices are moved into body-relative map units and then y is negated: a body at
			// (2,3) and an image at (250,280) add 50 to x and 20 to y before the flip.
			vertices[i].x += -(collisionBody.getPosition().x * 100) + position[0];
			vertices[i].y += (collisionBody.getPosition().y * 100) - (position[1]);
			vertices[i].y *= -1;
		}
		str = readLine(reader);
		int[] triangles = parseInts( GeometryUtils.split(extractBetween(str,"triangles: ","\n"),","));
		str = readLine(reader);
		Vector2[] uvs = parseVector2s( GeometryUtils.split(extractBetween(str,"uvs: (",")\n"),"),("));
		str = readLine(reader);
		String texture = extractBetween(str,"texture: ","\n");
		float opacity = entityAttributes.get("opacity") == null?1:Float.parseFloat((String)entityAttributes.get("opacity"));
		float renderOrder = entityAttributes.get("renderOrder") == null?0:Float.parseFloat((String)entityAttributes.get("renderOrder"));
		SpriteTexture atlasRegion = (SpriteTexture)textureCache.get(texture);
		// The image position is passed scaled to physics units, unlike the vertices.
		BodyRegistry.createTexturedBody(world, texture, opacity, renderOrder, 1, 1, 0, collisionBody, GeometryUtils.scale(new Vector2(position[0], position[1]), STAGE_SCALE),null, atlasRegion, 0, false, new Color(1,1,1,1), triangles, uvs, vertices, entityAttributes);
	}

	private void loadTextures(final String textureNames) {
		// Names in a line such as "textures: a.png,b.png" are each loaded from /mapData/ and
		// cached under the name as written; blank entries are skipped.
		String[] _textureNames = GeometryUtils.split(extractBetween(textureNames,"textures: ","\n"),",");
		for(int n=0;n<_textureNames.length;n++) {
			if(_textureNames[n].trim().equals("")) continue;
			Logger.log("Loading Texture: " + _textureNames[n], (short) 1);
			SpriteTexture atlasRegion = new SpriteTexture("/mapData/"+_textureNames[n]);
			textureCache.put(_textureNames[n], atlasRegion);
		}
	}
	
	//Utility Methods
	private static String readLine(BufferedReader reader) throws IOException{
		// Returns null at end of stream and otherwise restores the line break that readLine
		// strips, so ")\n" and "\n" work as end markers.
		String str = reader.readLine();
		if( str != null)
			str = str+"\n";
		return str;
	}
	private static String extractBetween(String str, String startMarker, String endMarker) {
		// The end marker is searched from the start of the string, not from after startMarker, so
		// endMarker must not occur before it. The result is null only when endMarker is missing. Because readLine
		// appends "\n", "\n" can serve as an end marker for the rest of the line.
		int p1 = str.indexOf(startMarker)+startMarker.length();
		int p2 = str.indexOf(endMarker);
		return (p1 != -1 && p2 != -1)?str.substring(p1,p2):null;
	}
	
	/**
	 * Needs at least three comma-separated numbers; each part is trimmed and any further parts are
	 * ignored.
	 */
	private static float[] parseFloat3(String s) {
		String parts[] = GeometryUtils.split(s,",");
		return new float[] {Float.parseFloat(parts[0].trim()),Float.parseFloat(parts[1].trim()),Float.parseFloat(parts[2].trim())};
	}
	private static Vector3[] parseVector3s(String[] sArr) {
		Vector3[] result = new Vector3[sArr.length];
		for(int i=0;i<sArr.length;i++) {
			float[] a = parseFloat3(sArr[i]);
			result[i] = new Vector3(a[0],a[1],a[2]);
		}
		return result;
	}
	
	private static Vector2[] parseVector2s(String[] sArr) {
		Vector2[] result = new Vector2[sArr.length];
		for(int i=0;i<sArr.length;i++) {
			// Each entry is "x,y"; parts after the second are ignored.
			final String[] a = GeometryUtils.split(sArr[i], ",");
			result[i] = new Vector2(Float.parseFloat(a[0].trim()),Float.parseFloat(a[1].trim()));
		}
		return result;
	}
	
	private static int[] parseInts(String[] sArr) {
		int[] result = new int[sArr.length];
		for(int i=0;i<result.length;i++) {
			// Entries are parsed exactly as split, without trimming.
			result[i] = Integer.parseInt(sArr[i]);
		}
		return result;
	}
	
	/**
	 * Parses "attributes: (key=value);(key2=value2)" into a map whose values stay Strings for
	 * callers to cast and parse; a line without the ")\n" ending yields an empty map.
	 */
	private static MapWrapper parseAttributes(String text) {
		MapWrapper attributes = new MapWrapper();
		String match = extractBetween(text,"attributes: (",")\n");
		if(match!=null) {
			String[] pairs = GeometryUtils.split(match,");(");
			for(int i=0;i<pairs.length;i++) {
				String[] pair = GeometryUtils.split(pairs[i],"=");
				// Key and value are the first two "="-separated pieces of the pair.
				attributes.put(pair[0], pair[1]);
			}
		}
		return attributes;
	}
}
