# The default profile: builds a customized copy of the stand-in distribution from stubs/repository.
# Start the program from the project root, so that the relative file: URL finds the repository.
original.distribution.artifact=mvn:org.example.stub/stub-distribution/1.0.0/zip
features.names=stub-webconsole
repository.1=stubs
repository.1.url=file:stubs/repository
distribution.create=true
