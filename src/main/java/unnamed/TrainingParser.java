/*
 * Reads a training XML file with dom4j and builds the Training model from it. It throws on the
 * first error it finds, while a listed register name with no definition only logs a warning.
 * Parsing descends through training, commands, loops, loop, group, registergroup and register
 * elements. The mode read at the root decides whether loop blocks and loops check max and key
 * registers. Each loop's description supplies the register names that nested registers must match,
 * so those names are collected before its groups are parsed. Required children and attributes go
 * through the require helpers, while optional attributes are read with getAttribute and may be
 * null.
 */
package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class TrainingParser {
	public static final String ENCODING = "UTF-8";
	static final String TRAINING_TAG = "training";
	static final String USE_KO_COMMAND = "usekocommand";
	static final String KO_COMMAND_TAG = "kocommand";
	static final String COMMANDS_TAG = "commands";
	static final String COMMAND_TAG = "command";
	static final String LOOPS_TAG = "loops";
	static final String LOOP_TAG = "loop";
	static final String VALUE_ATTR = "value";
	static final String GROUP_TAG = "group";
	static final String REGISTER_GROUP_TAG = "registergroup";
	static final String REGISTER_TAG = "register";
	static final String DESCRIPTION_ATTR = "description";
	static final String SEQUENCE_ATTR = "sequence";
	static final String DEFAULT_VALUE_ATTR = "defaultvalue";

	static final String START_ATTR = "start";
	static final String END_ATTR = "end";
	static final String ADDRESS_ATTR = "address";
	static final String MAX_VALUE_ATTR = "maxvalue";
	static final String NAME_ATTR = "name";
	static final String INIT_VALUE_ATTR = "initvalue";
	/**
	 * Matches 0x followed by one to eight hex digits. 0x1F passes, while 0X1F, 0x and 0x123456789
	 * fail.
	 */
	static final Pattern ADDRESS_PATTERN = Pattern.compile("0x[0-9a-fA-F]{1,8}");
	static final String MODE_ATTR = "mode";
	static final String MIN_VALUE_ATTR = "minvalue";
	static final String BYTE_MODE = "byte";
	static final String BIT_MODE = "bit";
	static final String MAX_ATTR = "max";
	static final String KEY_ATTR = "key";

	public static Training loadTraining(File file)
			throws AppException,
			DocumentException, InvalidAttributeValueException,
			ElementNotFoundException, AttributeNotFoundException,
			UndefinedRegisterException {
		SAXReader saxReader = new SAXReader();
		saxReader.setEncoding(ENCODING);
		// do not resolve external entities
		try {
			// External general and parameter entities are switched off before reading, so entity
			// references in the file are not fetched from outside. A reader that rejects these
			// features is reported as a DocumentException.
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		Document document = saxReader.read(file);
		Training training = new Training();
		
		Element trainingElement=document.getRootElement();
		parseTraining(training, trainingElement);
		
		return training;
	}

	private static void parseTraining(
			Training training, Element element)
			throws InvalidAttributeValueException, ElementNotFoundException,
			AttributeNotFoundException, AppException, UndefinedRegisterException {
		// The root name is compared ignoring case, so <Training> is accepted. The mode value is
		// compared exactly after trimming: " bit " selects bit mode, "Bit" is rejected, and a
		// missing mode keeps byte mode.
		if (!TRAINING_TAG.equalsIgnoreCase(element.getName())) {
			throw new AppException("No element:\t" + TRAINING_TAG);
		}
		String type=getAttribute(element, MODE_ATTR);
		
		if(type!=null){
			if(!type.trim().equals(BYTE_MODE)&&!type.trim().equals(BIT_MODE)){
				throw new InvalidAttributeValueException(element,MODE_ATTR,"it must be byte or bit");
			}else if(type.trim().equals(BIT_MODE)){
				// The flag must be final before parseLoops runs, because each loop block receives
				// it as a plain boolean.
				training.setByteTraining(false);
			}
		}
		//parse commands
		parseCommands(element, training);
		//parse loops
		parseLoops(element, training);
	}

	private static void parseCommands(Element element,
			Training training) throws ElementNotFoundException,
			AttributeNotFoundException, InvalidAttributeValueException {
		// Only the first commands child is used, and it must hold at least one command. A value
		// that is only whitespace is rejected, though accepted values are stored untrimmed.
		Element es = requireChild(element, COMMANDS_TAG);
		List<?> elements = requireChildren(es, COMMAND_TAG);
		Element e=null;
		String command;
		for (Object object : elements) {
			e = (Element) object;
			command = requireAttribute(e, VALUE_ATTR);
			if (command.trim().isEmpty()) {
				throw new InvalidAttributeValueException(e, VALUE_ATTR,
						"it is not empty");
			}
			training.getCommands().add(command);
		}

	}

	private static void parseLoops(Element trainingElement, 
			Training training) throws ElementNotFoundException, InvalidAttributeValueException,
			 AppException, AttributeNotFoundException, UndefinedRegisterException {
		// Every loops child of the root becomes a LoopBlock in document order, and at least one is
		// required.
		List<?> loopsElements = requireChildren(trainingElement, LOOPS_TAG );
		Element e = null;
		LoopBlock loops = null;
		for (Object object : loopsElements) {
			e = (Element) object;
			loops = parseLoopBlock(e, training.isByteTraining());
			training.getLoopBlocks().add(loops);
		}
	}

	private static LoopBlock parseLoopBlock(
			Element e, boolean isByteTraining) throws InvalidAttributeValueException,
			ElementNotFoundException, AppException, AttributeNotFoundException, UndefinedRegisterException {
		LoopBlock loops = new LoopBlock();
		// The max attribute is read only in bit mode and is optional. When present, an empty value
		// is rejected and any other value is stored untrimmed.
		if(!isByteTraining){
			String maxRegister = getAttribute(e, MAX_ATTR);
			if(maxRegister!=null){
				if(maxRegister.isEmpty()){
					throw new InvalidAttributeValueException(e,MAX_ATTR,"max register should not be empty");
				}
				loops.setMaxRegister(maxRegister);
			}
			
		}
		List<?> elements = requireChildren(e, LOOP_TAG);
		Element loopElement = null;
		Loop loop = null;
		for (Object object : elements) {
			loopElement = (Element) object;
			loop = parseLoop(loopElement,isByteTraining,loops);
			if(loop==null){
				continue;
			}
			loops.getLoops().add(loop);
		}
		return loops;
	}

	private static Loop parseLoop(
			Element loopElement, boolean isByteTraining, LoopBlock loops) throws AppException,
			AttributeNotFoundException, InvalidAttributeValueException,
			ElementNotFoundException, UndefinedRegisterException {
		Loop loop = new Loop();
		// The description must be present and non-empty. It is kept whole as the loop's
		// description before the names are split out of it.
		String desc = requireAttribute(loopElement, DESCRIPTION_ATTR);
		if(desc.isEmpty()){
			throw new InvalidAttributeValueException(loopElement, DESCRIPTION_ATTR, "It should not be empty");
		}
		loop.setDescription(desc);
		List<?> groupList = requireChildren(loopElement, GROUP_TAG);
		String [] split= desc.split(",");
		String trim=null;
		// register names follow the first comma-separated entry of the description
		for(int i=1;i<split.length;i++ ){
			// Example: "Loop A, r1, ,r2" splits into four parts. The first is skipped and the
			// blank one dropped, leaving names r1 and r2. A description without commas yields no
			// names, so any register in a non-initvalue group of that loop is rejected.
			trim=split[i].trim();
			if(trim.length()==0){
				continue;
			}
			loop.getRegisterNames().add(trim);
		}
		
		RegisterGroupSet group = null;
		// Groups are parsed only after the names exist, because parseRegisterGroup checks every
		// register name against them.
		for (Object obj : groupList) {
			Element groupElement = (Element) obj;
			group = parseGroup(groupElement,loop.getRegisterNames());
			if(group==null){
				continue;
			}
			loop.getGroups().add(group);
		}
		// Maps each listed name to the last register in this loop that carries it, or to null when
		// none does. A null entry only produces a warning here, but in bit mode the key and max
		// registers must map to a register.
		HashMap<String, Register> mappings=new HashMap<String, Register>();
		for(String rname:loop.getRegisterNames()){
			mappings.put(rname, null);
		}
		for(Register r:loop.getRegisters()){
			if(mappings.containsKey(r.getName())){
				mappings.put(r.getName(), r);
			}
		}
		for(String rname:loop.getRegisterNames()){
			if(mappings.get(rname)==null){
				ConsoleLogger.printlnWarning(new StringBuilder("\r\n[Warning]:The register ").append(rname).append(" of ")
						.append(DESCRIPTION_ATTR).append(" attribute")
						.append(" is not defined for ").append(loopElement.getUniquePath()).toString());
			}
		}
		
		if(!isByteTraining){
			// The max register comes from the enclosing block, so every loop in a bit-mode block
			// must define it.
			if(loops.getMaxRegister()!=null){
				String maxRegister = loops.getMaxRegister();
				if(mappings.get(maxRegister)==null){
					throw new UndefinedRegisterException(loopElement,maxRegister,"the max register is not defined in register list of current loop");
				}
			}
			// In bit mode each loop needs a non-empty key attribute naming one of its defined
			// registers. Byte mode leaves mainRegister null.
			String mainRegister = requireAttribute(loopElement, KEY_ATTR);
			if(mainRegister.isEmpty()){
				throw new InvalidAttributeValueException(loopElement,KEY_ATTR,"it should not be  empty");
			}
			if(mappings.get(mainRegister)==null){
				throw new UndefinedRegisterException(loopElement,mainRegister,"the key register is not defined in register list of current loop");
			}
			loop.setMainRegister(mainRegister);
		}
		return loop;
	}

	private static RegisterGroupSet parseGroup(
			Element groupElement, List<String> registerNames) throws ElementNotFoundException, AppException,
			InvalidAttributeValueException, AttributeNotFoundException, UndefinedRegisterException {
		// A group must contain at least one registergroup, and the parsed groups keep document
		// order.
		List<?> registerGroupList = requireChildren(groupElement, REGISTER_GROUP_TAG);
		RegisterGroupSet group = new RegisterGroupSet();
		RegisterGroup registerGroup = null;
		for (Object obj : registerGroupList) {
			registerGroup = parseRegisterGroup((Element) obj,registerNames);
			if(registerGroup==null){
				continue;
			}
			group.getRegisterGroups().add(registerGroup);
		}
		return group;
	}

	private static RegisterGroup parseRegisterGroup(Element registerGroupElement,List<String> registerNames)
			throws AppException, InvalidAttributeValueException,
			AttributeNotFoundException, ElementNotFoundException, UndefinedRegisterException {
		RegisterGroup rg = new RegisterGroup();
		// Boolean.parseBoolean gives true only for "true" in any case and false for anything else,
		// so initvalue="yes" means false.
		String initvalue = getAttribute(registerGroupElement,INIT_VALUE_ATTR);
		if (initvalue != null&&!initvalue.isEmpty()) {
			try {
				rg.setInitValue(Boolean.parseBoolean(initvalue.trim().toLowerCase()));
			} catch (Exception e) {
				throw new InvalidAttributeValueException(registerGroupElement, INIT_VALUE_ATTR,
						"value format error, it must be true or false");
			}
		}else{
			rg.setInitValue(false);
		}
		// A group with initvalue true returns at once. No sequence, value limits or registers are
		// read, and its register elements are ignored.
		if(rg.isInitValue()){
			return rg;
		}
		// sequence is required and must be non-empty. As with initvalue, any text other than true
		// reads as false.
		String booleanSequence = requireAttribute(registerGroupElement, SEQUENCE_ATTR);
		if(booleanSequence.isEmpty()){
			throw new InvalidAttributeValueException(registerGroupElement,SEQUENCE_ATTR,"it should not be empty");
		}
		try{
			rg.setSequence(Boolean.parseBoolean(booleanSequence.trim().toLowerCase()));
		}
		catch(Exception e){
			throw new InvalidAttributeValueException(registerGroupElement,
					SEQUENCE_ATTR,
					"value format error, it must be true or false");
		}
		
		// At least one register element is required, and this is checked before any value
		// attribute.
		List<?> registerElementList = requireChildren(registerGroupElement, REGISTER_TAG);
		Attribute attrDefault=registerGroupElement.attribute(DEFAULT_VALUE_ATTR);
		
		String defaultValue = getAttribute(registerGroupElement,
				DEFAULT_VALUE_ATTR);
		// defaultvalue is optional and parsed without trimming, so " 5" is rejected, while a
		// negative number is accepted.
		if (attrDefault != null&&!defaultValue.isEmpty()) {
			try {
				rg.setDefaultValue(Integer.parseInt(defaultValue));
			} catch (NumberFormatException e) {
				throw new InvalidAttributeValueException(registerGroupElement, DEFAULT_VALUE_ATTR,
						"it should be a number");
			}
		}
		Attribute attrMax=registerGroupElement.attribute(MAX_VALUE_ATTR);
		Attribute attrMin=registerGroupElement.attribute(MIN_VALUE_ATTR);
		// Declaring both maxvalue and minvalue fails, even if one of them is empty.
		if(attrMax!=null&&attrMin!=null){
			throw new AppException("The maxvalue and minvalue attribute can only choose one definition"+registerGroupElement.getUniquePath());
		}
		String valueMax=registerGroupElement.attributeValue(MAX_VALUE_ATTR);
		String valueMin=registerGroupElement.attributeValue(MIN_VALUE_ATTR);
		// Example: maxvalue="7" sets maxValue to 7 and leaves minValue at -1. maxvalue="-2" fails
		// with the negative-value error, which is not a NumberFormatException and so passes
		// through the catch unchanged.
		if(attrMax!=null&&!valueMax.isEmpty()){
			try {
				int maxValue=Integer.parseInt(valueMax);
				if(maxValue<0){
					throw new InvalidAttributeValueException(registerGroupElement, MAX_VALUE_ATTR,
							 "it is not be a negative");
				}
				rg.setMaxValue(maxValue);
			} catch (NumberFormatException e) {
				throw new InvalidAttributeValueException(registerGroupElement, MAX_VALUE_ATTR,
						"it should be a number");
			}
		}else if(attrMin!=null&&!valueMin.isEmpty()){
			try {
				// minvalue is handled only when maxvalue is absent or empty, with the same number
				// and sign checks.
				int minValue=Integer.parseInt(valueMin);
				if(minValue<0){
					throw new InvalidAttributeValueException(registerGroupElement, MIN_VALUE_ATTR,
							 "it is not be a negative");
				}
				rg.setMinValue(minValue);
			} catch (NumberFormatException e) {
				throw new InvalidAttributeValueException(registerGroupElement, MIN_VALUE_ATTR,
						"it should be a number");
			}
		}else if(!(attrDefault == null||defaultValue.isEmpty())){
			
		}else{
			// Reached when none of maxvalue, minvalue or defaultvalue has a non-empty value. A
			// non-empty defaultvalue alone takes the empty branch above and is accepted, so
			// maxvalue="" with defaultvalue="3" passes.
			throw new AppException(
					new StringBuilder().append("Invalid register group, ").append(registerGroupElement.getUniquePath())
					.append(", it must be choose one to define in ").append(MAX_VALUE_ATTR).append(", ").append(MIN_VALUE_ATTR)
					.append(" or ").append(DEFAULT_VALUE_ATTR)
					.toString());
		}
		
		Register reg;
		for (Object object : registerElementList) {
			reg = parseRegister((Element) object);
			if(reg==null){
				continue;
			}
			// Each register's trimmed name must appear among the loop's description names, or
			// parsing stops with UndefinedRegisterException. Accepted registers keep document
			// order.
			if(!registerNames.contains(reg.getName())){
				throw new UndefinedRegisterException(registerGroupElement, reg.getName(),"the register undefined in the "+DESCRIPTION_ATTR+" attribute");
			}
			rg.getRegisters().add(reg);
		}
		
		return rg;
	}

	private static Register parseRegister(
			Element registerElement) throws AttributeNotFoundException,
			InvalidAttributeValueException {
		Register register = new Register();
		// address must be present and, once trimmed, match ADDRESS_PATTERN. The untrimmed text is
		// what gets stored.
		String attributeValue = requireAttribute(registerElement, ADDRESS_ATTR);
		if(attributeValue.isEmpty()){
			throw new InvalidAttributeValueException(registerElement,ADDRESS_ATTR,"it should not be empty");
		}
		if (!ADDRESS_PATTERN.matcher(attributeValue.trim()).matches()) {
			throw new InvalidAttributeValueException(registerElement,
					ADDRESS_ATTR,
					"value format error, format such as '0x..'");
		}
		register.setAddress(attributeValue);
		// name must be non-blank and is stored trimmed, the same form as the trimmed description
		// names it is matched against.
		attributeValue = requireAttribute(registerElement, NAME_ATTR);
		if(attributeValue.trim().isEmpty()){
			throw new InvalidAttributeValueException(registerElement,NAME_ATTR,"it should not be empty");
		}
		register.setName(attributeValue.trim());
		// start and end are checked for blanks after trimming but parsed without trimming, so
		// start=" 3" fails as not a number.
		attributeValue = requireAttribute(registerElement, START_ATTR);
		if(attributeValue.trim().isEmpty()){
			throw new InvalidAttributeValueException(registerElement,START_ATTR,"it should not be empty");
		}
		try {
			register.setBitStart(Integer.parseInt(attributeValue));
		} catch (NumberFormatException e) {
			throw new InvalidAttributeValueException(registerElement,
					START_ATTR, "it should be a number");
		}
		attributeValue = requireAttribute(registerElement, END_ATTR);
		if(attributeValue==null||attributeValue.trim().isEmpty()){
			throw new InvalidAttributeValueException(registerElement,END_ATTR,"it should not be empty");
		}
		try {
			register.setBitEnd(Integer.parseInt(attributeValue));
		} catch (NumberFormatException e) {
			throw new InvalidAttributeValueException(registerElement, END_ATTR,
					"it should be a number");
		}
		return register;
	}

	/**
	 * dom4j element(key) returns only the first child with that name. A missing child throws
	 * ElementNotFoundException naming the parent.
	 */
	private static Element requireChild(Element parent, String key)
			throws ElementNotFoundException {
		Element element = parent.element(key);
		if (element == null) {
			throw new ElementNotFoundException(parent, key);
		}
		return element;
	}

	/**
	 * An attribute that is present but empty comes back as an empty string, so callers check
	 * emptiness themselves.
	 */
	private static String requireAttribute(Element parent, String key)
			throws AttributeNotFoundException {
		String attribute = parent.attributeValue(key);
		if (attribute == null) {
			throw new AttributeNotFoundException(parent, key);
		}
		return attribute;
	}

	/**
	 * Fails when no child has that name, so every caller demands at least one.
	 */
	private static List<?> requireChildren(Element parent, String key)
			throws ElementNotFoundException {
		List<?> element = parent.elements(key);
		if (element == null||element.isEmpty()) {
			throw new ElementNotFoundException(parent, key);
		}

		return element;
	}

	/**
	 * Returns null for a missing attribute and is used for optional values.
	 */
	private static String getAttribute(Element parent, String key) {
		return parent.attributeValue(key);
	}

	/**
	 * Parses one fixed file and prints the result with the toString that Training inherits from
	 * Object.
	 */
	public static void main(String[] args) throws AppException,
			DocumentException, InvalidAttributeValueException,
			ElementNotFoundException, AttributeNotFoundException, UndefinedRegisterException {
		Training loadScript = loadTraining(new File("D:\\360云盘\\项目\\example\\HiTraining\\bittraining\\training.xml"));
		System.out.println(loadScript);
	}
}
